/*
 * Loads a level from a resource and builds a 16 by 16 tile board of cells that can be bought and
 * upgraded, then answers queries on them for the rest of the game. The constructor calls loadLevel
 * first. It then splits the cell list into lettered runs, builds four cost tiers per run, and
 * places the luck and misfortune pickups on free cells. The instance methods all read the arrays
 * this fills. cellAction, rentOf, levelCostOf and sellGrave read and change the shared owners and
 * levels arrays. drawView and drawOverview paint the same state through a SpriteRenderer, at 22 px
 * per tile and 6 px per tile.
 */
import java.io.DataInputStream;

/**
 * Holds one level's tile grid, the occupied cells grouped into lettered runs, the owner and
 * upgrade level of each cell, and the luck and misfortune pickups placed on free cells.
 */
public final class LevelMap {

    /**
     * Tile numbers of the board cells in file order; a value v sits at column v % 16 and row v /
     * 16. Pickup and exit tests compare against these values, while owners, levels, groups and
     * occupied are indexed by position in this array.
     */
    public int[] cells;
    /**
     * Owner id per cell, -1 when nobody owns it; compared with Unit.type.
     */
    public byte[] owners;
    /**
     * Upgrade level per cell, starting at 1; the cost and drawing code handles levels 1 to 4.
     */
    public byte[] levels;
    /**
     * One flag per cell, read from the file; true cells form the lettered runs and false cells are
     * pickup candidates. It must be as long as cells, because the constructor indexes both with
     * one counter.
     */
    public boolean[] occupied;
    /**
     * Tile values indexed [column][row]. drawView paints value v with frame v - 1 of terrainImage,
     * and value 1 marks the tiles where owned cells show their building.
     */
    private byte[][] terrain;
    /**
     * One row per placed object: [0] type, [1] x, [2] y. Positions are in 16-unit steps, and * 352
     * / 256 (the same as * 22 / 16) turns them into pixels; each row needs at least three entries.
     */
    public int[][] objects;
    /**
     * Only entries 1 and 2 are used, as the position of the terrainImage + 1 sprite, in the same
     * 16-unit scale as objects.
     */
    private int[] markers;
    public byte columns = 16;
    public byte rows = 16;
    /**
     * Run letter per cell, 65 ('A') plus the run number, or -1 for free cells; subtracting 65
     * gives the index into the cost tables.
     */
    public byte[] groups;
    /**
     * 1-based position of the cell inside its run, or -1 for free cells.
     */
    public byte[] groupIndexes;
    /**
     * Tile numbers, not array indexes, of free cells that have no object and are not the exit;
     * pickups are placed only on these.
     */
    private int[] freeCells;
    /**
     * Four cost tiers, one entry per run letter, for upgrade levels 1 to 4.
     */
    private int[] baseCosts;
    private int[] costsLevel2;
    private int[] costsLevel3;
    private int[] costsLevel4;
    /**
     * Each pickup is {tile number, taken flag}.
     */
    public int[] luckPickup;
    public int[] misfortunePickup;
    /**
     * Static, so it holds the cell count of the most recently built map for every caller.
     */
    public static int cellCount;
    public int level;
    /**
     * Used as an image id when drawing terrain; terrainImage + 1 is the marker image.
     */
    public short terrainImage;
    /**
     * Jail position in pixels, set from the type 5 object during loading; it stays 0 if the level
     * has none.
     */
    public int jailX;
    public int jailY;
    /**
     * Exit position in pixels, 44 px below the jail.
     */
    public int exitX;
    public int exitY;
    /**
     * Position in cells of the entry whose tile is the exit.
     */
    public int exitIndex;

    /**
     * loadLevel must run before the arrays below are sized, because they take their length from
     * cells.
     */
    public LevelMap(int levelIndex) {
        this.level = levelIndex;
        // Levels other than 0, 1 and 2 leave terrainImage at 0, so terrain is drawn with image 0.
        switch (levelIndex) {
            case 0:   this.terrainImage = 5;  break;
            case 1:   this.terrainImage = 10; break;
            case 2:   this.terrainImage = 8;  break;
            default:  break;
        }
        loadLevel(levelIndex);

        this.groups      = new byte[cells.length];
        this.groupIndexes = new byte[cells.length];
        this.owners      = new byte[cells.length];
        this.levels      = new byte[cells.length];
        cellCount = cells.length;

        // assign group ids and per-group indices for every cell
        int groupId = 0, indexInGroup = 1;
        // Runs are found by comparing each flag with the next one. Example: occupied = {F, T, T,
        // F, T} gives groups {-1, A, A, -1, B} and groupIndexes {-1, 1, 2, -1, 1}. groupId rises
        // on each free cell followed by an occupied one, except at index 0, so with two leading
        // free cells the first run is lettered B.
        for (int i = 0; i < occupied.length; i++) {
            // The last cell has no neighbour, so it skips this branch and is handled by the two
            // branches below.
            if (i != occupied.length - 1 && occupied[i] != occupied[i + 1]) {
                if (!occupied[i]) {
                    groups[i]       = (byte) -1;
                    groupIndexes[i] = (byte) -1;
                    indexInGroup = 1;
                    if (i > 0) groupId += 1;
                } else {
                    groups[i]       = (byte) (65 + groupId);
                    groupIndexes[i] = (byte) indexInGroup;
                    indexInGroup += 1;
                }
            } else if (occupied[i]) {
                groups[i]       = (byte) (65 + groupId);
                groupIndexes[i] = (byte) indexInGroup;
                indexInGroup += 1;
            } else {
                groups[i]       = (byte) -1;
                groupIndexes[i] = (byte) -1;
                indexInGroup = 1;
            }
            // Every cell, free or not, starts unowned at level 1.
            this.owners[i] = (byte) -1;
            this.levels[i] = 1;
        }

        // allocate per-group cost tables (one entry per group letter)
        baseCosts    = new int[groupId + 1];
        costsLevel2  = new int[groupId + 1];
        costsLevel3  = new int[groupId + 1];
        costsLevel4  = new int[groupId + 1];

        // Each tier is half again the one before, with integer division: run A costs 80, 120, 180
        // and 270, and run B starts 10 higher at 90, 135, 202 and 303.
        baseCosts[0] = 80;
        costsLevel2[0] = baseCosts[0]    * 150 / 100;
        costsLevel3[0] = costsLevel2[0]  * 150 / 100;
        costsLevel4[0] = costsLevel3[0]  * 150 / 100;

        for (int g = 1; g < baseCosts.length; g++) {
            baseCosts[g]   = baseCosts[g - 1]  + 10;
            costsLevel2[g] = baseCosts[g]       * 150 / 100;
            costsLevel3[g] = costsLevel2[g]     * 150 / 100;
            costsLevel4[g] = costsLevel3[g]     * 150 / 100;
        }

        // collect free cells: not occupied, not under an object, not the exit
        int freeCount = 0;
        int[] tempFree = new int[occupied.length];
        for (int i = 0; i < occupied.length; i++) {
            if (!occupied[i]) {
                boolean blockedByObject = false;
                for (int j = 0; j < objects.length; j++) {
                    // Object coordinates are scaled to pixels and compared with the cell's tile
                    // corner, so an object blocks only the cell whose tile it sits exactly on.
                    // Example: an object at (32, 48) maps to (44, 66), which is tile 2 + 3 * 16 =
                    // 50.
                    if (objects[j][1] * 352 / 256 == (cells[i] % this.columns) * 22
                            && objects[j][2] * 352 / 256 == (cells[i] / this.rows) * 22) {
                        blockedByObject = true;
                        break;
                    }
                }
                // The exit tile is kept clear as well, compared in pixels with exitX and exitY.
                if (cells[i] % this.columns * 22 == this.exitX
                        && cells[i] / this.rows * 22 == this.exitY) {
                    blockedByObject = true;
                }
                if (!blockedByObject) {
                    tempFree[freeCount++] = cells[i];
                }
            }
        }
        // Copied into an exact-size array because freeCells.length is the range passed to
        // randomInt.
        freeCells = new int[freeCount];
        for (int i = 0; i < freeCount; i++) freeCells[i] = tempFree[i];

        // place the two pickups at random distinct free cells
        luckPickup = new int[2];
        misfortunePickup = new int[2];
        // Needs at least two free cells: with one, the loop below never ends because
        // misfortunePickup always equals luckPickup.
        luckPickup[0] = freeCells[GameScreen3.randomInt(freeCells.length)];
        do {
            misfortunePickup[0] = freeCells[GameScreen3.randomInt(freeCells.length)];
        } while (misfortunePickup[0] == luckPickup[0]);
        // Index 1 is a flag; 1 means taken, which hides the item and lets
        // moveLuckPickup/moveMisfortunePickup re-roll it.
        misfortunePickup[1] = 0;
        luckPickup[1] = 0;
    }

    // ---- Pickup management ------------------------------------------------

    public final void moveLuckPickup() {
        // Only a taken pickup moves; it lands on a free cell other than the other pickup and
        // becomes visible again.
        if (luckPickup[1] == 1) {
            do {
                luckPickup[0] = freeCells[GameScreen3.randomInt(freeCells.length)];
            } while (luckPickup[0] == misfortunePickup[0]); // must differ from the other pickup
            luckPickup[1] = 0;
        }
    }

    public final void moveMisfortunePickup() {
        if (misfortunePickup[1] == 1) {
            do {
                misfortunePickup[0] = freeCells[GameScreen3.randomInt(freeCells.length)];
            } while (misfortunePickup[0] == luckPickup[0]); // must differ from the other pickup
            misfortunePickup[1] = 0;
        }
    }

    // ---- Level loading ------------------------------------------------------

    /**
     * Reads a level .dat resource and populates terrain, objects, markers, cells and occupancy.
     *
     * @param levelIndex  level number
     */
    public final void loadLevel(int levelIndex) {
        // The resource name is "/" plus the level number plus ".dat", so level 2 reads /2.dat. The
        // file is big-endian data in this order: header shorts, terrain bytes, object ints, marker
        // ints, cell ints, occupancy booleans.
        try {
            DataInputStream in = RecordStores.readResource(
                    new StringBuffer().append("/").append(levelIndex).append(".dat").toString());

            // Seven header shorts size every array before any content is read: terrain columns and
            // rows, object count and entries per object, marker count, cell count and flag count.
            // Java evaluates the two dimension reads left to right.
            this.terrain = new byte[in.readShort()][in.readShort()];
            this.objects = new int[in.readShort()][in.readShort()];
            this.markers = new int[in.readShort()];
            this.cells   = new int[in.readShort()];
            this.occupied = new boolean[in.readShort()];

            // Terrain is read column by column, each column holding all of its rows.
            for (int i = 0; i < terrain.length; i++)
                for (int j = 0; j < terrain[i].length; j++)
                    terrain[i][j] = in.readByte();

            for (int i = 0; i < objects.length; i++) {
                for (int j = 0; j < objects[i].length; j++)
                    objects[i][j] = in.readInt();
                // Type 5 sets the jail in pixels; the exit is two tiles (44 px) below it.
                if (objects[i][0] == 5) {
                    jailX = objects[i][1] * 22 / 16;
                    jailY = objects[i][2] * 22 / 16;
                    exitX  = jailX;
                    exitY  = jailY + 44;
                }
            }
            for (int i = 0; i < markers.length; i++)
                markers[i] = in.readInt();

            for (int i = 0; i < cells.length; i++) {
                cells[i] = in.readInt();
                // Objects are read first, so exitX/exitY are set by now. Example: jail (44, 66)
                // gives an exit at (44, 110), tile 2 + 5 * 16 = 82.
                if (cells[i] == exitX / 22 + exitY / 22 * this.columns) {
                    exitIndex = i;
                }
            }
            for (int i = 0; i < occupied.length; i++)
                occupied[i] = in.readBoolean();
            in.close();

        } catch (Exception ignored) {}
    }

    // ---- Cell query --------------------------------------------------------

    /**
     * Returns a code describing the cell at cellIndex for the given owner.
     *
     * Return values:
     *    2 = occupied cell without owner
     *    8 = occupied cell owned by another owner
     *   11 = occupied cell owned by the same owner
     *    4 = free cell under an object of type 1
     *   10 = free cell under an object of type 3
     *   12 = the luck pickup tile
     *   13 = the misfortune pickup tile
     *
     * @param owner     owner identifier to compare with
     * @param cellIndex linear cell index
     * @return cell code
     */
    public final byte cellAction(byte owner, int cellIndex) {
        // A free cell returns 0 when it has no pickup and no object, or when its object has a type
        // other than 1 or 3. The loop stops at the first object on the cell either way.
        int code = 0;
        // Objects and pickups are only looked at for free cells; occupied cells are judged by
        // owner alone.
        if (!occupied[cellIndex]) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i][1] * 352 / 256 == cells[cellIndex] % this.columns * 22
                        && objects[i][2] * 352 / 256 == cells[cellIndex] / this.rows * 22) {
                    if (objects[i][0] == 1) {
                        code = 4;
                    } else if (objects[i][0] == 3) {
                        code = 10;
                    }
                    break;
                }
            }
            // The luck pickup wins over everything, including the misfortune pickup and object
            // codes.
            if (cells[cellIndex] == luckPickup[0] && luckPickup[1] == 0) {
                return 12;
            }
            // The misfortune pickup replaces an object code found above.
            if (cells[cellIndex] == misfortunePickup[0] && misfortunePickup[1] == 0) {
                code = 13;
            }
        } else if (owners[cellIndex] == -1) {
            code = 2;   // unowned cell
        } else if (owners[cellIndex] == owner) {
            code = 11;  // same owner
        } else {
            code = 8;   // owned by another unit
        }
        return (byte) code;
    }

    // ---- Cost calculation --------------------------------------------------

    /**
     * Returns 40% of the combined cost of all cells in the same group and with
     * the same owner as cellIndex, each counted at its upgrade level.
     */
    public final int rentOf(int cellIndex) {
        // cellIndex must be an occupied cell, because a free cell's group of -1 would index the
        // tables at -66. Unowned cells of a run are counted together, since -1 matches -1.
        // Example: owner 2 holds two run-A cells at levels 1 and 2, so total = 80 + 120 = 200 and
        // the rent is 200 * 40 / 100 = 80.
        int total = 0;
        for (int i = 0; i < cells.length; i++) {
            if (groups[i] == groups[cellIndex] && owners[i] == owners[cellIndex]) {
                // Levels outside 1 to 4 add nothing to the total.
                switch (levels[i]) {
                    case 1: total += baseCosts[groups[i] - 65];   break;
                    case 2: total += costsLevel2[groups[i] - 65];  break;
                    case 3: total += costsLevel3[groups[i] - 65];  break;
                    case 4: total += costsLevel4[groups[i] - 65];  break;
                }
            }
        }
        return total * 40 / 100;
    }

    /** Returns how many cells on the map belong to the same group and owner as cellIndex. */
    public final int countOwnedInGroup(int cellIndex) {
        // For an unowned cell, this counts the unowned cells of its run.
        int count = 0;
        for (int i = 0; i < cells.length; i++)
            if (groups[i] == groups[cellIndex] && owners[i] == owners[cellIndex])
                count++;
        return count;
    }

    /** Returns the base cost for the group of the cell at cellIndex. */
    public final int baseCostOf(int cellIndex) {
        // Valid only for occupied cells; it gives the level 1 price, for example 90 for run B.
        return baseCosts[groups[cellIndex] - 65];
    }

    /** Returns the cost of the next upgrade level for the cell at cellIndex. */
    public final int levelCostOf(int cellIndex) {
        // Level 4 or higher matches no case and yields 0. Example: a run-A cell at level 1 costs
        // 120 to raise.
        int cost = 0;
        switch (levels[cellIndex]) {
            case 1: cost = costsLevel2[groups[cellIndex] - 65]; break;
            case 2: cost = costsLevel3[groups[cellIndex] - 65]; break;
            case 3: cost = costsLevel4[groups[cellIndex] - 65]; break;
        }
        return cost;
    }

    /**
     * Releases the nth cell owned by the given unit: clears its owner (-1),
     * resets it to level 1 and decrements the unit's graveCount.
     *
     * @param owner owning unit
     * @param n     nth occurrence (0-based)
     * @return 180% of the cell's value, or 0 if the nth cell was not found
     */
    public final int sellGrave(Unit owner, int n) {
        // Cells are counted in array order among those whose owner equals owner.type. Example: if
        // the unit owns array cells 3, 7 and 9, n = 1 sells cell 7.
        int count = 0;
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == owner.type) {
                if (count == n) {
                    // The price is taken before the owner is cleared, because rentOf needs the old
                    // owner to find the matching cells; a rent of 80 gives 144.
                    int cost = rentOf(i) * 180 / 100;
                    owners[i] = (byte) -1;
                    levels[i] = 1;
                    owner.graveCount--;
                    return cost;
                }
                count++;
            }
        }
        return 0;
    }

    // ---- Rendering ---------------------------------------------------------

    /**
     * Renders the visible viewport of the level.
     *
     * @param r     sprite renderer
     * @param viewX viewport left edge in pixels
     * @param viewY viewport top edge in pixels
     */
    public final void drawView(SpriteRenderer r, int viewX, int viewY) {
        // The view is 176 by 208 px and tiles are 22 px, so at most 8 full columns or 9 partial
        // ones show. visibleCol counts the columns drawn so far, and xClip the pixels cut off the
        // first one.
        int visibleCol = 0, xClip = 0;
        for (int i = 0; i < terrain.length; i++) {
            // Whole columns outside the view are skipped before any clip is set.
            if (!intersects(i * 22, 0, 22, this.rows * 22, viewX, viewY, 176, 208)) continue;

            // After a partial first column, each later column's clip starts 22 - xClip px further
            // on, and the ninth (visibleCol 8) is cut to xClip px so it ends at x = 176. Example:
            // viewX = 30 cuts 8 px off column 1, so column 2 clips from 14 and column 9 from 168
            // with width 8.
            if (xClip != 0) {
                if (visibleCol != 8)
                    r.setClip(22 - xClip + (visibleCol - 1) * 22, 0, 22, 208);
                else
                    r.setClip(22 - xClip + (visibleCol - 1) * 22, 0, xClip, 208);
            } else {
                r.setClip(visibleCol * 22, 0, 22, 208);
            }
            // A column that starts left of the view sets xClip and is clipped to its visible
            // width.
            if (i * 22 - viewX < 0) {
                xClip = viewX - i * 22;
                r.setClip(0, 0, 22 - xClip, 208);
            }
            for (int j = 0; j < terrain[i].length; j++) {
                if (!intersects(i * 22, j * 22, 22, 22, viewX, viewY, 176, 208)) continue;
                // terrainImage is a strip of 22 px frames, and shifting the draw left by 22 * (v -
                // 1) puts frame v - 1 inside the clip. Values above 12 reuse the frame of v - 10;
                // for example, 14 shows the same frame as 4.
                if (terrain[i][j] > 12) {
                    r.drawImage(this.terrainImage, i * 22 - viewX - 22 * (terrain[i][j] - 10 - 1), j * 22 - viewY);
                } else {
                    r.drawImage(this.terrainImage, i * 22 - viewX - 22 * (terrain[i][j] - 1), j * 22 - viewY);
                }
            }
            visibleCol++;
            // When the view reaches below the 352 px board, the strip underneath is filled with
            // frame 1 of terrainImage. Example: viewY = 160 leaves 16 px, clipped from y = 192.
            if (viewY + 208 > this.rows * 22) {
                r.setClip(i * 22 - viewX, 208 - (viewY + 208 - this.rows * 22),
                        22, viewY + 208 - this.rows * 22);
                r.drawImage(this.terrainImage, i * 22 - viewX - 22, 208 - (viewY + 208 - this.rows * 22));
            }
        }
        // Each object draws a 22 by 22 frame of image 7, chosen by its type through the negative
        // offsets: type 1 at (111, 0), type 2 at (88, 0) and type 3 at (88, 22). Other types draw
        // nothing.
        for (int i = 0; i < objects.length; i++) {
            if (!intersects(objects[i][1] * 352 / 256, objects[i][2] * 352 / 256, 22, 22, viewX, viewY, 176, 208))
                continue;
            if (objects[i][1] * 352 / 256 - viewX < 0)
                r.setClip(0, objects[i][2] * 352 / 256 - viewY, 22 + (objects[i][1] * 352 / 256 - viewX), 22);
            else
                r.setClip(objects[i][1] * 352 / 256 - viewX, objects[i][2] * 352 / 256 - viewY, 22, 22);
            if (objects[i][2] * 352 / 256 - viewY < 0)
                r.setClip(objects[i][1] * 352 / 256 - viewX, 0, 22, 22 + (objects[i][2] * 352 / 256 - viewY));
            else
                r.setClip(objects[i][1] * 352 / 256 - viewX, objects[i][2] * 352 / 256 - viewY, 22, 22);
            switch (objects[i][0]) {
                case 1: r.drawImage(7, objects[i][1] * 352 / 256 - viewX - 111, objects[i][2] * 352 / 256 - viewY);      break;
                case 2: r.drawImage(7, objects[i][1] * 352 / 256 - viewX - 88,  objects[i][2] * 352 / 256 - viewY);      break;
                case 3: r.drawImage(7, objects[i][1] * 352 / 256 - viewX - 88,  objects[i][2] * 352 / 256 - viewY - 22); break;
                default: break;
            }
            r.setClip(0, 0, 176, 208);
        }
        r.setClip(0, 0, 176, 208);
        // The marker uses image terrainImage + 1, and that image's own size for the visibility
        // test.
        if (intersects(markers[1] * 352 / 256, markers[2] * 352 / 256,
                r.imageWidth(this.terrainImage + 1), r.imageHeight(this.terrainImage + 1), viewX, viewY, 176, 208)) {
            r.drawImage(this.terrainImage + 1, markers[1] * 352 / 256 - viewX, markers[2] * 352 / 256 - viewY);
        }
        // The luck pickup sprite is 14 by 17 px, taken from image 15 at (63, 13).
        if (intersects(luckPickup[0] % this.columns * 22 + 3, luckPickup[0] / this.columns * 22 + 2,
                14, 17, viewX, viewY, 176, 208) && luckPickup[1] != 1) {
            // Near the right edge the clip is narrowed to 176 minus the sprite's screen x; near
            // the left edge it keeps only the part still visible. This sprite is trimmed only
            // horizontally.
            if (luckPickup[0] % this.columns * 22 + 3 - viewX + 14 > 176) {
                r.setClip(luckPickup[0] % this.columns * 22 + 3 - viewX,
                        luckPickup[0] / this.rows * 22 + 2 - viewY,
                        176 - (luckPickup[0] % this.columns * 22 + 3 - viewX), 17);
            } else if (luckPickup[0] % this.columns * 22 + 3 - viewX < 0) {
                r.setClip(0, luckPickup[0] / this.rows * 22 + 2 - viewY,
                        14 + luckPickup[0] % this.columns * 22 + 3 - viewX, 17);
            } else {
                r.setClip(luckPickup[0] % this.columns * 22 + 3 - viewX,
                        luckPickup[0] / this.rows * 22 + 2 - viewY, 14, 17);
            }
            r.drawImage(15, luckPickup[0] % this.columns * 22 - viewX + 3 - 63,
                    luckPickup[0] / this.rows * 22 - viewY + 2 - 13);
        }
        // The misfortune pickup sprite is 13 by 16 px, taken from image 15 at (50, 14).
        if (intersects(misfortunePickup[0] % this.columns * 22 + 4, misfortunePickup[0] / this.rows * 22,
                13, 16, viewX, viewY, 176, 208) && misfortunePickup[1] != 1) {
            // The misfortune sprite is trimmed vertically instead, against the 208 px bottom and
            // the top edge.
            if (misfortunePickup[0] / this.rows * 22 - viewY + 16 > 208) {
                r.setClip(misfortunePickup[0] % this.columns * 22 - viewX + 4,
                        misfortunePickup[0] / this.rows * 22 - viewY,
                        13, 208 - (misfortunePickup[0] / this.rows * 22 - viewY));
            } else if (misfortunePickup[0] / this.rows * 22 - viewY < 0) {
                r.setClip(misfortunePickup[0] % this.columns * 22 - viewX + 4, 0,
                        13, 16 + misfortunePickup[0] / this.rows * 22 - viewY);
            } else {
                r.setClip(misfortunePickup[0] % this.columns * 22 - viewX + 4,
                        misfortunePickup[0] / this.rows * 22 - viewY, 13, 16);
            }
            r.drawImage(15, misfortunePickup[0] % this.columns * 22 - viewX + 4 - 50,
                    misfortunePickup[0] / this.rows * 22 - viewY - 14);
        }
        // Each owned cell shows its building on one neighbouring tile with terrain value 1.
        // Neighbours are tried left (-1), right (+1), above (-16) and below (+16), only the first
        // match is drawn, and a cell with no match draws nothing.
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == (byte) -1) continue;

            if (terrain[(cells[i] - 1) % this.columns][(cells[i] - 1) / this.rows] == 1) {
                if (intersects((cells[i] - 1) % this.columns * 22,
                        (cells[i] - 1) / this.rows * 22, 22, 22, viewX, viewY, 176, 208)) {
                    r.setClip((cells[i] - 1) % this.columns * 22 - viewX,
                            (cells[i] - 1) / this.rows * 22 - viewY, 22, 22);
                    // Level 1 shows frame (22 * owner, 44) of image 7, so each owner has its own
                    // column.
                    switch (levels[i]) {
                        case 1:
                            r.drawImage(7, (cells[i] - 1) % this.columns * 22 - viewX - 22 * owners[i],
                                    (cells[i] - 1) / this.rows * 22 - viewY - 44);
                            break;
                        case 2: case 3: case 4:
                            // Levels 2 to 4 first cover the tile with terrain frame 1. They then
                            // draw image 14 at column 22 * owner and row 44 - 22 * (level - 2),
                            // which is 44, 22 and 0 for levels 2, 3 and 4.
                            r.drawImage(this.terrainImage, (cells[i] - 1) % this.columns * 22 - viewX - 22,
                                    (cells[i] - 1) / this.rows * 22 - viewY);
                            r.drawImage(14, (cells[i] - 1) % this.columns * 22 - viewX - 22 * owners[i],
                                    (cells[i] - 1) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            // On maps other than 0, a second image 14 frame is laid on top, at
                            // column 132 + 22 * (map - 1), for example 154 on map 2.
                            if (this.level != 0)
                                r.drawImage(14, (cells[i] - 1) % this.columns * 22 - viewX - 132 - 22 * (this.level - 1),
                                        (cells[i] - 1) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            break;
                    }
                }
            } else if (terrain[(cells[i] + 1) % this.columns][(cells[i] + 1) / this.rows] == 1) {
                if (intersects((cells[i] + 1) % this.columns * 22,
                        (cells[i] + 1) / this.rows * 22, 22, 22, viewX, viewY, 176, 208)) {
                    r.setClip((cells[i] + 1) % this.columns * 22 - viewX,
                            (cells[i] + 1) / this.rows * 22 - viewY, 22, 22);
                    switch (levels[i]) {
                        case 1:
                            r.drawImage(7, (cells[i] + 1) % this.columns * 22 - viewX - 22 * owners[i],
                                    (cells[i] + 1) / this.rows * 22 - viewY - 44);
                            break;
                        case 2: case 3: case 4:
                            r.drawImage(this.terrainImage, (cells[i] + 1) % this.columns * 22 - viewX - 22,
                                    (cells[i] + 1) / this.rows * 22 - viewY);
                            r.drawImage(14, (cells[i] + 1) % this.columns * 22 - viewX - 22 * owners[i],
                                    (cells[i] + 1) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            if (this.level != 0)
                                r.drawImage(14, (cells[i] + 1) % this.columns * 22 - viewX - 132 - 22 * (this.level - 1),
                                        (cells[i] + 1) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            break;
                    }
                }
            } else if (terrain[(cells[i] - 16) % this.columns][(cells[i] - 16) / this.rows] == 1) {
                if (intersects((cells[i] - 16) % this.columns * 22,
                        (cells[i] - 16) / this.rows * 22, 22, 22, viewX, viewY, 176, 208)) {
                    r.setClip((cells[i] - 16) % this.columns * 22 - viewX,
                            (cells[i] - 16) / this.rows * 22 - viewY, 22, 22);
                    switch (levels[i]) {
                        case 1:
                            r.drawImage(7, (cells[i] - 16) % this.columns * 22 - viewX - 22 * owners[i],
                                    (cells[i] - 16) / this.rows * 22 - viewY - 44);
                            break;
                        case 2: case 3: case 4:
                            r.drawImage(this.terrainImage, (cells[i] - 16) % this.columns * 22 - viewX - 22,
                                    (cells[i] - 16) / this.rows * 22 - viewY);
                            r.drawImage(14, (cells[i] - 16) % this.columns * 22 - viewX - 22 * owners[i],
                                    (cells[i] - 16) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            if (this.level != 0)
                                r.drawImage(14, (cells[i] - 16) % this.columns * 22 - viewX - 132 - 22 * (this.level - 1),
                                        (cells[i] - 16) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            break;
                    }
                }
            } else if (terrain[(cells[i] + 16) % this.columns][(cells[i] + 16) / this.rows] == 1) {
                if (intersects((cells[i] + 16) % this.columns * 22,
                        (cells[i] + 16) / this.rows * 22, 22, 22, viewX, viewY, 176, 208)) {
                    r.setClip((cells[i] + 16) % this.columns * 22 - viewX,
                            (cells[i] + 16) / this.rows * 22 - viewY, 22, 22);
                    switch (levels[i]) {
                        case 1:
                            r.drawImage(7, (cells[i] + 16) % this.columns * 22 - 22 * owners[i] - viewX,
                                    (cells[i] + 16) / this.rows * 22 - viewY - 44);
                            break;
                        case 2: case 3: case 4:
                            r.drawImage(this.terrainImage, (cells[i] + 16) % this.columns * 22 - viewX - 22,
                                    (cells[i] + 16) / this.rows * 22 - viewY);
                            r.drawImage(14, (cells[i] + 16) % this.columns * 22 - 22 * owners[i] - viewX,
                                    (cells[i] + 16) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            if (this.level != 0)
                                r.drawImage(14, (cells[i] + 16) % this.columns * 22 - viewX - 132 - (this.level - 1) * 22,
                                        (cells[i] + 16) / this.rows * 22 - viewY - 44 + 22 * (levels[i] - 2));
                            break;
                    }
                }
            }
        }
        r.setClip(0, 0, 176, 208);
    }

    /** AABB intersection test */
    public static final boolean intersects(int ax, int ay, int aw, int ah,
            int bx, int by, int bw, int bh) {
        // Strict comparisons mean rectangles that only share an edge do not intersect: (0, 0, 22,
        // 22) against (22, 0, 22, 22) is false.
        return ax + aw > bx && ax < bx + bw && ay + ah > by && ay < by + bh;
    }

    // ---- Overview ----------------------------------------------------------

    /**
     * Draws the overview map: header strip, a minimap of the terrain and owned cells,
     * and the unit markers.
     *
     * @param r       sprite renderer
     * @param units   units (0-3)
     */
    public final void drawOverview(SpriteRenderer r, Unit[] units) {
        // The header is limited to the top 19 px, and drawing image 16 at y = -40 shows its rows
        // 40 to 58 there.
        r.setClip(0, 0, 176, 19);
        r.drawImage(16, 0, -40);
        r.drawFrame(18, 131, 192, 45, 15, 0, 0, 1);
        r.setClip(0, 0, 176, 208);
        // Each tile becomes a 6 px square starting at (57, 53), so the 16 columns span 96 px.
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[0].length; j++) {
                if (this.level != 2) {
                    // Tiles are filled white when their value is 3 to 8 (3 to 7 on map 2) or 13
                    // and up; all other tiles get a blue outline.
                    if (terrain[i][j] >= 3 && terrain[i][j] <= 8 || terrain[i][j] >= 13) {
                        r.setColor(250, 250, 250);
                        r.fillRect(57 + i * 6, 53 + j * 6, 7, 7);
                    } else {
                        r.setColor(149, 209, 255);
                        r.drawRect(57 + i * 6, 53 + j * 6, 6, 6);
                    }
                } else if (terrain[i][j] >= 3 && terrain[i][j] <= 7 || terrain[i][j] >= 13) {
                    r.setColor(250, 250, 250);
                    r.fillRect(57 + i * 6, 53 + j * 6, 7, 7);
                } else {
                    r.setColor(149, 209, 255);
                    r.drawRect(57 + i * 6, 53 + j * 6, 6, 6);
                }
            }
        }
        // Owned cells repeat drawView's neighbour search and mark the first terrain-1 neighbour,
        // offset by 1 px, in the owner's colour with a black outline.
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == (byte) -1) continue;
            for (int j = 0; j < 4; j++) {
                // If no unit has this type, the colour set last stays in use.
                if (units[j].type == owners[i]) {
                    r.setColor(units[j].color);
                }
            }
            if (terrain[(cells[i] - 1) % this.columns][(cells[i] - 1) / this.rows] == 1) {
                r.fillRect((cells[i] - 1) % this.columns * 6 + 57 + 1,
                        (cells[i] - 1) / this.rows * 6 + 53 + 1, 7, 7);
                r.setColor(0, 0, 0);
                r.drawRect((cells[i] - 1) % this.columns * 6 + 57 + 1,
                        (cells[i] - 1) / this.rows * 6 + 53 + 1, 6, 6);
            } else if (terrain[(cells[i] + 1) % this.columns][(cells[i] + 1) / this.rows] == 1) {
                r.fillRect((cells[i] + 1) % this.columns * 6 + 57 + 1,
                        (cells[i] + 1) / this.rows * 6 + 53 + 1, 7, 7);
                r.setColor(0, 0, 0);
                r.drawRect((cells[i] + 1) % this.columns * 6 + 57 + 1,
                        (cells[i] + 1) / this.rows * 6 + 53 + 1, 6, 6);
            } else if (terrain[(cells[i] - 16) % this.columns][(cells[i] - 16) / this.rows] == 1) {
                r.fillRect((cells[i] - 16) % this.columns * 6 + 57 + 1,
                        (cells[i] - 16) / this.rows * 6 + 53 + 1, 7, 7);
                r.setColor(0, 0, 0);
                r.drawRect((cells[i] - 16) % this.columns * 6 + 57 + 1,
                        (cells[i] - 16) / this.rows * 6 + 53 + 1, 6, 6);
            } else if (terrain[(cells[i] + 16) % this.columns][(cells[i] + 16) / this.rows] == 1) {
                r.fillRect((cells[i] + 16) % this.columns * 6 + 57 + 1,
                        (cells[i] + 16) / this.rows * 6 + 53 + 1, 7, 7);
                r.setColor(0, 0, 0);
                r.drawRect((cells[i] + 16) % this.columns * 6 + 57 + 1,
                        (cells[i] + 16) / this.rows * 6 + 53 + 1, 6, 6);
            }
        }
        // units needs at least four entries. Pose 1 units are skipped. Pose 2 units are lined up
        // from x = 16 at y = 121, 8 px apart, counted by ghostCount. Other units are placed by
        // scaling their pixel position by 97 / 352, so x = 176 gives 57 + 48 = 105.
        int ghostCount = 0;
        for (int j = 0; j < 4; j++) {
            if (units[j].getPose() == 1) continue;
            r.setColor(0, 0, 0);
            if (units[j].getPose() != 2) {
                r.fillArc(57 + units[j].x * 97 / 352, 53 + units[j].y * 97 / 352, 7, 7, 0, 360);
            } else {
                r.fillArc(16 + ghostCount * 8, 121, 7, 7, 0, 360);
            }
            // The legend dot for unit j sits at x = 13 and y = 63 + 12 * j (63, 75, 87, 99), since
            // the two 208 factors cancel.
            r.fillArc(13, 208 * (63 + j * 12) / 208, 7, 7, 0, 360);
            // Each dot is a 7 px black disc with a 5 px disc in the unit's colour one pixel inside
            // it.
            r.setColor(units[j].color);
            r.fillArc(14, 208 * (64 + j * 12) / 208, 5, 5, 0, 360);
            if (units[j].getPose() != 2) {
                r.fillArc(57 + units[j].x * 97 / 352 + 1, 53 + units[j].y * 97 / 352 + 1, 5, 5, 0, 360);
            } else {
                r.fillArc(16 + ghostCount * 8 + 1, 122, 5, 5, 0, 360);
                ghostCount++;
            }
        }
    }
}
