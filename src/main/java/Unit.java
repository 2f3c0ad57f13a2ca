/*
 * Holds one player token's state on the board: diamonds, held item ids, jail and fortune turn
 * counters, board cell index, pixel position and sprite animation fields. The constructor picks a
 * label and color by type and places the token at the pixel position of map.cells[0].
 * updateAnimation advances the pose offset and fortune blink frame each call, and draw reads those
 * fields to render the fortune overlay and body sprite, so setPose must seed offset first.
 * findCard, countCards, removeCard and chooseCard all read item ids by parsing each Vector entry's
 * toString. setFortune uses the stored map to move a pickup whenever a fortune of 3 or 4 is
 * replaced.
 */
import java.util.Vector;

public final class Unit {
    public int diamonds;
    public String label;
    /**
     * Set through setFortune so that fortuneTurns and the map pickups change with it; 0 means no
     * fortune, which turns off the overlay in draw and the blink in updateAnimation.
     */
    private byte fortune;
    /**
     * Picks the branch in draw and updateAnimation: poses 3 to 6 animate through offset, pose 1
     * draws nothing, and poses 1 and 2 hide the fortune overlay.
     */
    private byte pose;
    public int fortuneTurns;
    public int jailTurns;
    public byte type;
    /**
     * Entries are parsed with Integer.parseInt on their toString, so each must read as an item id.
     */
    public Vector cards;
    /**
     * Board cell the token stands on, used to index map.owners, map.groups and map.levels.
     */
    public int index;
    public int destination;
    public int x;
    public int y;
    /**
     * Either 0 or 2, a vertical pixel shift that makes the second fortune overlay region bob.
     */
    public int frame;
    public int frameTimer;
    public int color;
    public int graveCount;
    /**
     * Row of image 12 used for poses 3 to 6; draw multiplies it by 22 pixels.
     */
    private int offset;
    private int stepCount;
    /**
     * Used only by setFortune, to move pickups on the map.
     */
    private LevelMap map;
    
    /**
     * Types 0 to 5 get a label and color; any other type leaves label null and color 0, though
     * every other field is still set.
     */
    public Unit(byte type, LevelMap map) {
        this.type = type;
        switch (type) {
            case 0: {
                this.label    = "莉莉";
                this.color = 0xFF0000;
                break;
            }
            case 1: {
                this.label    = "凯特";
                this.color = 0xFFFF00;
                break;
            }
            case 2: {
                this.label    = "丹尼";
                this.color = 0x6600FF;
                break;
            }
            case 3: {
                this.label    = "阿库";
                this.color = 0x00FF00;
                break;
            }
            case 4: {
                this.label    = "罗尼";
                this.color = 0xA1DADA;
                break;
            }
            case 5: {
                this.label    = "阿瞬";
                this.color = 0x656565;
                break;
            }
        }
        this.cards = new Vector();
        this.map = map;
        this.diamonds = 5000;
        this.fortune = 0;
        this.pose = 0;
        this.jailTurns = 0;
        this.fortuneTurns = 0;
        this.index = 0;
        this.graveCount = 0;
        // Start position is the first entry of map.cells scaled by 22, the sprite cell size used
        // in draw. For example, cells[0] = 13 with columns = 10 gives x = 3 * 22 = 66.
        this.x = (map.cells[0] % map.columns) * 22;
        this.y = (map.cells[0] / map.columns) * 22;
    }
    
    /**
     * Meant to be called once per tick. Example for pose 3 with stepCount 0 and offset 3: the
     * first call sets stepCount 1 and offset 4, the second sets stepCount 2, and the third passes
     * 2, so offset goes back to 3 and stepCount to 0. The row therefore shows 4, 4, 3 in a
     * three-call cycle.
     */
    public final void updateAnimation() {
        switch (this.pose) {
            case 3:
            case 4:
            case 5:
            case 6: {
                this.stepCount++;
                if (this.stepCount > 2) {
                    switch (this.pose) {
                        case 3: {
                            this.offset = 3;
                            break;
                        }
                        case 4: {
                            this.offset = 1;
                            break;
                        }
                        case 5:
                        case 6: {
                            this.offset = 5;
                            break;
                        }
                    }
                    this.stepCount = 0;
                    break;
                }
                if (this.stepCount == 1) {
                    this.offset++;
                }
                break;
            }
        }
        // frame flips between 0 and 2 on every third call, but only while a fortune is active;
        // frameTimer holds its value when fortune is 0.
        if (this.fortune != 0) {
            this.frameTimer++;
            if (this.frameTimer > 2) {
                if (this.frame == 0) {
                    this.frame = 2;
                } else {
                    this.frame = 0;
                }
                this.frameTimer = 0;
            }
        }
    }
    
    /**
     * Returns the slot-th distinct item id from 0 to 7, in ascending order. Duplicates count once,
     * and ids outside 0 to 7 are ignored. For example, cards {5, 2, 5} gives 2 for slot 0, 5 for
     * slot 1 and -1 for slot 2. Entries are parsed through toString, so a non-numeric entry throws
     * NumberFormatException.
     */
    public final int findCard(int slot) {
        int found = 0;
        int i = 0;
        while (i < 8) {
            int j = 0;
            while (j < this.cards.size()) {
                if (Integer.parseInt(this.cards.elementAt(j).toString()) != i) {
                    ++j;
                }
                else {
                    if (found == slot) {
                        return i;
                    }
                    ++found;
                    break;
                }
            }
            ++i;
        }
        return -1;
    }
    
    /**
     * Counts distinct ids from 0 to 7, so it can be smaller than cards.size().
     */
    public final int countCards() {
        int count    = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < this.cards.size(); j++) {
                if (Integer.parseInt(this.cards.elementAt(j).toString()) == i) {
                    count++;
                    break;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Scans cells in ascending order and returns the slot-th one whose owner equals this type. For
     * example, owners {1, 0, 1}, type 1 and slot 1 give 2, and slot 2 gives -1. It reads the map
     * argument, not the stored field.
     */
    public final int findGrave(int slot, LevelMap map) {
        int found = 0;
        int i = 0;
        while (i < map.owners.length) {
            if (map.owners[i] == this.type) {
                if (found == slot) {
                    return i;
                }
                ++found;
            }
            ++i;
        }
        return -1;
    }
    
    /**
     * Uses the same ordering as findCard, but removes only the first stored copy of that id. With
     * duplicates, countCards stays the same. An out-of-range slot does nothing.
     */
    public final void removeCard(int slot) {
        int found = 0;
        int i = 0;
        while (i < 8) {
            int j = 0;
            while (j < this.cards.size()) {
                if (Integer.parseInt(this.cards.elementAt(j).toString()) != i) {
                    ++j;
                }
                else {
                    if (found == slot) {
                        this.cards.removeElementAt(j);
                        return;
                    }
                    ++found;
                    break;
                }
            }
            ++i;
        }
    }
    
    /**
     * Returns -1 unless the current cell is owned by this token. Otherwise it returns the owned
     * cell with the lowest map.rentOf. The comparison is strict, so the first of several equal
     * rents wins, and a cell whose rent is 9999 or more is never picked.
     */
    public final int findCheapestGrave(LevelMap map) {
        int result = -1;
        int lowestCost = 9999;
        if (map.owners[this.index] == this.type) {
            for (int i = 0; i < map.owners.length; ++i) {
                if (map.owners[i] == this.type && map.rentOf(i) < lowestCost) {
                    lowestCost = map.rentOf(i);
                    result = i;
                }
            }
        }
        return result;
    }
    
    // Picks the held item to use; a lower priority value wins.
    public final int chooseCard(LevelMap map) {
        int result = -1;
        int bestPriority = 9;
        if (this.cards.size() == 0) {
            return -1;
        }
        for (int i = 0; i < this.cards.size(); ++i) {
            switch (Integer.parseInt(this.cards.elementAt(i).toString())) {
                case 0: {
                    // This case skips the bestPriority check, so a late item 0 overrides any
                    // earlier choice.
                    if (this.diamonds < 600) {
                        result = 0;
                        bestPriority = 1;
                        break;
                    }
                    break;
                }
                case 1: {
                    // The roll happens again for every copy held, and this item is skipped while
                    // fortune is 2 or 3.
                    if (this.fortune != 2 && this.fortune != 3 && GameScreen3.randomInt(10) < 6 && bestPriority > 4) {
                        result = 1;
                        bestPriority = 4;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (GameScreen3.randomInt(10) < 4 && bestPriority > 4) {
                        result = 2;
                        bestPriority = 4;
                        break;
                    }
                    break;
                }
                case 3: {
                    // An owner of -1 means the cell is unowned, so item 3 only applies on a cell
                    // held by another player.
                    if (map.owners[this.index] != this.type && map.owners[this.index] != -1) {
                        for (int j = 0; j < map.groups.length; ++j) {
                            if (map.groups[this.index] == map.groups[j] && this.index != j && map.owners[j] == this.type && bestPriority > 2) {
                                result = 3;
                                bestPriority = 2;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (map.owners[this.index] != this.type) {
                        break;
                    }
                    for (int j = 0; j < map.groups.length; ++j) {
                        if (map.groups[this.index] == map.groups[j] && this.index != j && map.owners[j] == this.type && bestPriority > 2) {
                            result = 4;
                            bestPriority = 2;
                        }
                    }
                    break;
                }
                case 5: {
                    if (map.owners[this.index] != this.type && map.owners[this.index] != -1 && map.levels[this.index] > 2 && bestPriority > 3) {
                        result = 5;
                        bestPriority = 3;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (map.owners[this.index] != this.type) {
                        break;
                    }
                    for (int j = 0; j < map.groups.length; ++j) {
                        if (map.groups[this.index] == map.groups[j] && this.index != j && map.owners[j] == this.type && bestPriority > 3) {
                            result = 6;
                            bestPriority = 3;
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * x and y are the screen position to draw at, not the fields. Each part sets a clip window and
     * then draws the whole image, shifted so that the wanted region falls inside the clip.
     */
    public final void draw(SpriteRenderer renderer, int x, int y) {
        // Fortunes 1 and 4 share one overlay region, and 2 and 3 share another; 4 and 3 add a
        // second region moved down by frame.
        if (this.pose != 1 && this.pose != 2) {
            switch (this.fortune) {
                case 1:
                case 4: {
                    renderer.setClip(x + 3, y - 11, 15, 7);
                    renderer.drawImage(15, x + 3 - 20, y - 11 - 14);
                    if (this.fortune == 4) {
                        renderer.setClip(x + 20, y + 2 + this.frame, 13, 16);
                        renderer.drawImage(15, x + 20 - 50, y + 2 - 14 + this.frame);
                        break;
                    }
                    break;
                }
                case 2:
                case 3: {
                    renderer.setClip(x + 3, y - 18, 15, 14);
                    renderer.drawImage(15, x - 35 + 3, y - 18 - 14);
                    if (this.fortune == 3) {
                        renderer.setClip(x + 3 + 15, y + this.frame, 14, 17);
                        renderer.drawImage(15, x + 3 + 15 - 63, y - 13 + this.frame);
                        break;
                    }
                    break;
                }
            }
        }
        switch (this.pose) {
            case 0:
            case 2: {
                renderer.setClip(x, y - 3, 22, 22);
                // The sprite column is chosen by type, 22 pixels per column. Poses 0 and 2 always
                // use the top row.
                renderer.drawImage(12, x - this.type * 22, y - 3);
                break;
            }
            case 3:
            case 4:
            case 6: {
                renderer.setClip(x, y - 3, 22, 22);
                renderer.drawImage(12, x - this.type * 22, y - 3 - this.offset * 22);
                break;
            }
            case 5: {
                // Uses the same column and row source offsets as poses 3, 4 and 6, but goes
                // through drawFrame instead of the clip and draw pair.
                renderer.drawFrame(12, x, y - 3, 22, 22, -this.type * 22, -this.offset * 22, 1);
                break;
            }
        }
        // Restores a 176 by 208 clip at the origin so that later drawing is not cut to the last
        // sprite window.
        renderer.setClip(0, 0, 176, 208);
    }
    
    public final byte getPose() {
        return this.pose;
    }
    
    /**
     * Setting the same pose again keeps offset, so a running animation is not restarted. Poses 3,
     * 4 and 5 or 6 get base rows 3, 1 and 5; other poses leave offset as it was, and stepCount is
     * never reset here.
     */
    public final void setPose(byte pose) {
        if (this.pose != pose) {
            this.pose = pose;
            switch (this.pose) {
                case 3: {
                    this.offset = 3;
                    return;
                }
                case 4: {
                    this.offset = 1;
                    return;
                }
                case 5:
                case 6: {
                    this.offset = 5;
                    break;
                }
            }
        }
    }
    
    public final byte getFortune() {
        return this.fortune;
    }
    
    public final void setFortune(byte fortune) {
        // Runs before the new value is stored, so it sees the fortune being replaced. Setting 3
        // while already at 3 still moves the pickup.
        if (this.fortune == 3) {
            this.map.moveLuckPickup();
        }
        
        else if (this.fortune == 4) {
            this.map.moveMisfortunePickup();
        }
        
        // A new fortune of 0 leaves fortuneTurns unchanged.
        if (fortune == 4 || fortune == 3) {
            this.fortuneTurns = 4;
        } 
        
        else if (fortune != 0) {
            this.fortuneTurns = 3;
        }
        
        this.fortune = fortune;
    }
}
