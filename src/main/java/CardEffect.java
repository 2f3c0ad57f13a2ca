/**
 * Remembers the last magic card (magicCard) and chance card (chanceCard) applied, plus values
 * computed for them, so the draw methods can show matching text afterwards.
 */
public final class CardEffect {
    public byte magicCard, chanceCard;
    int totalWealth = 0;
    String buildingName = "没有建筑";
    String[] textLines;

    /**
     * Applies a magic card effect to the game state.
     * @param card The magic card to apply.
     * @param screen The graveyard screen containing game state.
     * @param unitIndex Index of a target unit, or -1 if not applicable.
     */
    public final void applyMagicCard(byte card, GraveyardScreen screen, int unitIndex) {
        // Recorded before the switch, so the outcome text shows even when the effect changes
        // nothing, such as upgrading a tile already at level 4.
        magicCard = card;

        switch (card) {
            // Units with pose 1 neither contribute nor receive a share. The sum is divided by
            // unitCount, not by the number of contributors, so unitCount must be nonzero.
            case 0: // Pool the opponents' diamonds and share them out evenly
                totalWealth = 0;
                int i1;
                for (i1 = 0; i1 < 4; i1++) {
                    if (screen.activeUnit != i1 && screen.units[i1].getPose() != 1) {
                        totalWealth += screen.units[i1].diamonds;
                    }
                }
                // The active unit adds the share to its own diamonds; every other counted unit has
                // its diamonds replaced by it. Example: opponents with 300, 200 and 200 and
                // unitCount 3 give 700 / 3 = 233 each, and the remainder 1 is lost.
                for (i1 = 0; i1 < 4; i1++) {
                    if (i1 == screen.activeUnit) {
                        screen.units[i1].diamonds += (totalWealth / GraveyardScreen.unitCount);
                    } else {
                        if (screen.units[i1].getPose() != 1) {
                            screen.units[i1].diamonds = (totalWealth / GraveyardScreen.unitCount);
                        }
                    }
                }
                return;

            case 1: // Good luck for 3 turns
                screen.units[screen.activeUnit].setFortune((byte) 2);
                return;

            case 2: // Bad luck for 3 turns on another player
                // -1 means no target was chosen, so nothing changes.
                if (unitIndex != -1) {
                    screen.units[unitIndex].setFortune((byte) 1);
                }
                return;

            // The previous owner must be looked up before the owner entry is overwritten below. If
            // the active unit already owned the tile, its +1 and -1 cancel out. If no unit's type
            // matches the owner entry, no grave count is reduced.
            case 3: // Steal tile ownership
                screen.units[screen.activeUnit].graveCount++;
                for (i1 = 0; i1 < 4; i1++) {
                    if (screen.units[i1].type == screen.map.owners[screen.units[screen.activeUnit].index]) {
                        screen.units[i1].graveCount--;
                        // Only the first matching unit loses a point.
                        break;
                    }
                }
                screen.map.owners[screen.units[screen.activeUnit].index] = screen.units[screen.activeUnit].type;
                return;

            case 4: // Upgrade current tile
                // Tile levels stay within 1..4. At the limit the card has no effect.
                if (screen.map.levels[screen.units[screen.activeUnit].index] < 4) {
                    screen.map.levels[screen.units[screen.activeUnit].index]++;
                    return;
                }
                break;

            case 5: // Downgrade current tile
                if (screen.map.levels[screen.units[screen.activeUnit].index] > 1) {
                    screen.map.levels[screen.units[screen.activeUnit].index]--;
                    return;
                }
                break;

            case 6: // Stay in place for one turn
                screen.units[screen.activeUnit].destination = screen.units[screen.activeUnit].index;
                screen.state = 7;
                return;

            case 7: // Release from jail
                return;

            default:
                return;
        }
    }

    /**
     * Applies a magic card to the current unit.
     * Calls the base version with -1 as unitIndex.
     * @param card The magic card to apply.
     * @param screen The graveyard screen containing game state.
     */
    public final void applyMagicCard(byte card, GraveyardScreen screen) {
        applyMagicCard(card, screen, -1);
    }

    /**
     * Applies a card effect to the specified unit.
     * @param cardIndex Index of the card to apply.
     * @param unit The unit receiving the card.
     * @param aux Auxiliary parameter used by some cards.
     * @param map The level map used for positioning and return logic.
     */
    public final void applyChanceCard(int cardIndex, Unit unit, int aux, LevelMap map) {
        // Stored so drawChanceCardText picks the matching message.
        chanceCard = (byte) cardIndex;

        switch (cardIndex) {
            case 1: // Get 100 diamonds
                unit.diamonds += 100;
                return;
            case 2:
            case 20: // Lose 100 diamonds
                // Diamonds are not clamped here, so losses can take them below zero.
                unit.diamonds -= 100;
                return;

            case 3: // Get 200 diamonds
                unit.diamonds += 200;
                return;
            case 4:
            case 22: // Lose 200 diamonds
                unit.diamonds -= 200;
                return;

            case 5: // Get 300 diamonds
                unit.diamonds += 300;
                return;
            case 6:
            case 28: // Lose 300 diamonds
                unit.diamonds -= 300;
                return;

            case 7: // Roll again
                return;

            case 8:
            case 10: // Sent to jail for 3 turns
                unit.setPose((byte) 2);
                unit.jailTurns = 3;
                // aux 0..3 selects a fixed jail position relative to the map origin. For any other
                // value the pose and jailTurns are still set, but the position is unchanged.
                switch (aux) {
                    case 0:
                        unit.x = map.jailX + 12;
                        unit.y = map.jailY + 22;
                        return;
                    case 1:
                        unit.x = map.jailX + 6;
                        unit.y = map.jailY + 15;
                        return;
                    case 2:
                        unit.x = map.jailX + 14;
                        unit.y = map.jailY + 14;
                        return;
                    case 3:
                        unit.x = map.jailX + 18;
                        unit.y = map.jailY + 16;
                        return;
                    default:
                        return;
                }

            case 9:
            case 12:
            case 14: // Upgrade, downgrade, or reset a random owned tile
                // Relies on graveCount counting the tiles this unit owns. If graveCount is positive
                // but no owners entry matches the unit's type, this loop never ends.
                if (unit.graveCount > 0) {
                    do {
                        int tileIndex = GameScreen3.randomInt(map.owners.length);
                        if (map.owners[tileIndex] == unit.type) {
                            // Tile label from its group character followed by its index in the
                            // group. It is shown by drawChanceCardText for cards 9, 12 and 14.
                            buildingName = new StringBuffer().append("").append((char) map.groups[tileIndex]).append(map.groupIndexes[tileIndex]).toString();
                            // Card 12 lowers the level down to a floor of 1, card 14 resets it to
                            // 1, and card 9 raises it up to a cap of 4.
                            if (cardIndex == 12) {
                                if (map.levels[tileIndex] != 1) {
                                    map.levels[tileIndex]--;
                                    return;
                                }
                                return;
                            }
                            if (cardIndex == 14) {
                                map.levels[tileIndex] = 1;
                                return;
                            }
                            if (map.levels[tileIndex] < 4) {
                                map.levels[tileIndex]++;
                                return;
                            }
                            return;
                        }
                    } while (true);
                }
                return;

            case 11: // Add a wealth-sharing card
                // Each cards entry is a card code that matches the applyMagicCard case of the same
                // number ("0" pools wealth … "7" releases from jail).
                unit.cards.addElement("0");
                return;

            case 13: // Add a luck card
                unit.cards.addElement("1");
                return;

            case 15: // Add a nightmare card
                unit.cards.addElement("2");
                return;

            case 16: // Bad luck for 3 turns
                unit.setFortune((byte) 1);
                return;

            case 17: // Add a plunder card
                unit.cards.addElement("3");
                return;

            case 18: // 5% tax deducted
                // Multiplying before dividing keeps precision: 1000 becomes 950, 99 becomes 94.
                // Diamonds above about 22.6 million would overflow the multiplication.
                unit.diamonds = unit.diamonds * 95 / 100;
                return;

            case 19: // Add a devalue card
                unit.cards.addElement("5");
                return;

            case 21: // Add a pause card
                unit.cards.addElement("6");
                return;

            case 23: // Add a bail card
                unit.cards.addElement("7");
                return;

            case 24: // Lose 400 diamonds
                unit.diamonds -= 400;
                return;

            case 25: // Good luck for 3 turns
                unit.setFortune((byte) 2);
                return;

            case 26: // Remove one random card
                // Guard needed because a random index cannot be drawn from an empty list.
                if (unit.cards.size() > 0) {
                    unit.cards.removeElementAt(GameScreen3.randomInt(unit.cards.size()));
                }
                return;

            case 27: // Return to start and gain 200 diamonds
                unit.index = 0;
                unit.diamonds += 200;
                // Converts the first cell number into a pixel position with 22-pixel cells.
                // Example: cell 25 with 10 columns gives a column of 5 * 22 = 110.
                unit.x = map.cells[0] % map.columns * 22;
                unit.y = map.cells[0] / map.columns * 22;
                return;

            case 29: // Add an upgrade card
                unit.cards.addElement("4");
                return;

            default:
                return;
        }
    }

    /**
     * Returns a random number from 1 to 29, restricted to even or odd values for some roll types.
     * @param fortune The unit's fortune (1 or 4 = even only, 2 or 3 = odd only, else any value)
     * @return The resulting value.
     */
    public final int drawChanceCard(byte fortune) {
        int card;
        switch (fortune) {
            case 1:
            case 4:
                // Redraws until the parity fits: even gives 2..28 (14 values), odd gives 1..29 (15
                // values). That takes about two draws on average.
                while ((card = GameScreen3.randomInt(29) + 1) % 2 == 1) {
                }
                break;
            case 2:
            case 3:
                while ((card = GameScreen3.randomInt(29) + 1) % 2 == 0) {
                }
                break;
            default:
                card = GameScreen3.randomInt(29) + 1;
                break;
        }
        return card;
    }

    /**
     * Draws the text describing the last applied card in the center of the screen.
     * @param spriteRenderer Rendering backend for sprites and UI.
     * @param textRenderer Text drawing utility used to display messages.
     */
    public final void drawChanceCardText(SpriteRenderer spriteRenderer, TextRenderer textRenderer) {
        // For a chanceCard outside 1..29, textLines keeps its previous contents and those are drawn
        // again.
        switch (chanceCard) {
            case 1:
                textLines = textRenderer.wrapText("赢得亡灵\n尊重,得到\n100个\n钻石\n".toCharArray(), 65);
                break;
            case 2:
                textLines = textRenderer.wrapText("受亡灵的\n诅咒,付\n出100钻石\n".toCharArray(), 65);
                break;
            case 3:
                textLines = textRenderer.wrapText("赢得亡灵\n尊重,得到\n200个\n钻石\n".toCharArray(), 65);
                break;
            case 4:
                textLines = textRenderer.wrapText("花200钻\n石,用来\n修理雕像\n".toCharArray(), 65);
                break;
            case 5:
                textLines = textRenderer.wrapText("赢得亡灵\n尊重,得到\n300个\n钻石".toCharArray(), 65);
                break;
            case 6:
                textLines = textRenderer.wrapText("遇到盗墓\n者,损失\n300钻石\n".toCharArray(), 65);
                break;
            case 7:
                textLines = textRenderer.wrapText("你埋葬了\n尸骨,亡灵\n让你再扔\n一次骰子\n".toCharArray(), 65);
                break;
            case 8:
                textLines = textRenderer.wrapText("你冒犯亡\n灵,被判\n监禁3轮\n".toCharArray(), 65);
                break;
            case 9:
                // If the unit owned no tile, buildingName still holds its previous value,
                // initially the default text.
                textLines = textRenderer.wrapText(new StringBuffer().append("亡灵信任\n你,你的墓\n地升级\n").append(buildingName).toString().toCharArray(), 65);
                break;
            case 10:
                textLines = textRenderer.wrapText("你被告谋\n杀,被判\n监禁3轮\n".toCharArray(), 65);
                break;
            case 11:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n均富卡\n".toCharArray(), 65);
                break;
            case 12:
                textLines = textRenderer.wrapText(new StringBuffer().append("亡灵对你\n不满,你\n的墓地被\n毁坏\n").append(buildingName).toString().toCharArray(), 65);
                break;
            case 13:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n幸运卡\n".toCharArray(), 65);
                break;
            case 14:
                textLines = textRenderer.wrapText(new StringBuffer().append("亡灵对你\n不满,你\n的地基被\n毁掉\n").append(buildingName).toString().toCharArray(), 65);
                break;
            case 15:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n梦魇卡\n".toCharArray(), 65);
                break;
            case 16:
                textLines = textRenderer.wrapText("受到诅咒\n,厄运将\n持续3轮\n".toCharArray(), 65);
                break;
            case 17:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n掠夺卡\n".toCharArray(), 65);
                break;
            case 18:
                textLines = textRenderer.wrapText("支付5％\n的财产税\n".toCharArray(), 65);
                break;
            case 19:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n贬值卡".toCharArray(), 65);
                break;
            case 20:
                textLines = textRenderer.wrapText("冒犯自然,\n亡灵拿走\n100个\n钻石\n".toCharArray(), 65);
                break;
            case 21:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n暂停卡".toCharArray(), 65);
                break;
            case 22:
                textLines = textRenderer.wrapText("冒犯自然,\n亡灵拿走\n200个\n钻石\n".toCharArray(), 65);
                break;
            case 23:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张\n保释卡".toCharArray(), 65);
                break;
            case 24:
                textLines = textRenderer.wrapText("冒犯自然,\n亡灵拿走\n400个\n钻石\n".toCharArray(), 65);
                break;
            case 25:
                textLines = textRenderer.wrapText("亡灵保佑\n你,好运\n将持续\n3轮".toCharArray(), 65);
                break;
            case 26:
                textLines = textRenderer.wrapText("风吹走了\n你的魔法\n卡片！\n".toCharArray(), 65);
                break;
            case 27:
                textLines = textRenderer.wrapText("通过秘密\n小道,回\n到开始点".toCharArray(), 65);
                break;
            case 28:
                textLines = textRenderer.wrapText("冒犯自然,\n亡灵拿走\n300个\n钻石\n".toCharArray(), 65);
                break;
            case 29:
                textLines = textRenderer.wrapText("你得到个\n宝盒,里\n面有张升\n级卡".toCharArray(), 65);
                break;
        }

        // Lines are centred on x 87, starting at y 60, 18 pixels apart.
        for (int i = 0; i < textLines.length; i++) {
            textRenderer.drawCentered(spriteRenderer, 87, 60 + i * 18, textLines[i]);
        }
    }

    /**
     * Draws result explanation text in the center of the screen.
     * This gives more details based on the specific magic card that was played.
     * @param spriteRenderer Rendering backend.
     * @param textRenderer Text display helper used for wrapping and aligning.
     */
    public final void drawMagicCardText(SpriteRenderer spriteRenderer, TextRenderer textRenderer) {
        switch (magicCard) {
            case 0:
                // Shows the same integer share that applyMagicCard gave out, so totalWealth must
                // still hold the value from that call.
                textLines = textRenderer.wrapText(new StringBuffer().append("合计所有\n对手的财\n富，得到平\n均份额").append(totalWealth / GraveyardScreen.unitCount).toString().toCharArray(), 90);
                break;
            case 1:
                textLines = textRenderer.wrapText("幸运之神\n给你带来\n3轮好运".toCharArray(), 90);
                break;
            case 2:
                textLines = textRenderer.wrapText("恶魔给你\n带来3轮\n厄运".toCharArray(), 90);
                break;
            case 3:
                textLines = textRenderer.wrapText("掠夺你现\n在踏上的\n墓地".toCharArray(), 90);
                break;
            case 4:
                textLines = textRenderer.wrapText("升级当前\n墓地一个\n级别".toCharArray(), 90);
                break;
            case 5:
                textLines = textRenderer.wrapText("降低当前\n墓地一个\n级别".toCharArray(), 90);
                break;
            case 6:
                textLines = textRenderer.wrapText("原地停止\n一轮".toCharArray(), 90);
                break;
            case 7:
                textLines = textRenderer.wrapText("保释出\n监狱".toCharArray(), 90);
                break;
        }

        for (int i = 0; i < textLines.length; i++) {
            // Centres the block vertically in a 60-pixel band starting at y 74. Three lines start
            // at 74 + (60 - 54) / 2 = 77. Four lines overflow the band and start at 68.
            textRenderer.drawCentered(spriteRenderer, 87, 74 + (60 - textLines.length * 18) / 2 + i * 18, textLines[i]);
        }
    }
}
