/*
 * Runs the game's front-end menus as one state machine. update() loads assets, computes the screen
 * layout and then enters the starting state. tick() moves the scrolling skyline and the moving
 * light, then sends the update action to updateState. render() paints the gradient background,
 * images and logo, then sends the paint action. setState sends the leave action to the old state
 * and the enter action to the new one, so each screen resets its own indices on entry. The label
 * table, the high-score arrays and the layout values are fields that all states share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Scene {

    /**
     * The argument is kept as mode and has two jobs. It is the first state passed to setState at
     * the end of update(). When it is nonzero, update() also loads the language texts itself
     * instead of waiting for the language screen.
     */
    public MenuScreen(byte state) {
        mode = state;
        musicTrack = 0;
    }

    // action: 1 = update, 2 = paint, 3 = leave state, 4 = enter state
    private void updateState(byte action, Graphics g) {
        int rowY;
        // Dispatch has two levels: the outer switch picks the screen from the state field and the
        // inner switch picks the action. Actions a state does not list fall to default and do
        // nothing. setState calls back into this method, so a handler that calls setState runs the
        // next state's enter code before it returns, and any code after that call sees the new
        // state.
        switch (state) {
            // State 0 is the language picker. It runs before loadAssets has filled labels, so it
            // draws only from the built-in langNames, langTitles and selectLabels arrays, which
            // share one index per language.
            case 0:
                switch (action) {
                    case 1:
                        // Key 2 lowers langIndex and key 4 raises it, clamped to the list, so with
                        // six names the index stays within 0 to 5.
                        if (CanvasUtil.isKeyPressed(2) && langIndex > 0) {
                            langIndex--;
                        }

                        if (CanvasUtil.isKeyPressed(4) && langIndex < langNames.length - 1) {
                            langIndex++;
                        }

                        // Confirming loads every text for the chosen language, which also stores
                        // the index in CanvasUtil.language, and then moves to state 1.
                        if (CanvasUtil.isKeyPressed(2097153)) {
                            loadAssets(langIndex);
                            setState((byte) 1);
                        }
                        break;

                    case 2:
                        // The title is laid out the same way drawCenteredText does it. It is
                        // repeated here because that method takes a StringBuffer from the label
                        // table and this title is a plain String.
                        String title = langTitles[langIndex];

                        CanvasUtil.setClip(g, 0, 0, 240, 320);

                        int cx = titleWidth >> 1;
                        int cy = contentTop + (titleHeight >> 1);
                        CanvasUtil.font.measureString(title);

                        CanvasUtil.font.drawText(g, title, cx, cy, 3);
                        g.setColor(0xffffff);

                        cy += (CanvasUtil.font.getLineHeight() >> 1) + 2;

                        int fade = 20;
                        // With fade 20 the bar spans x 20 to 220.
                        drawFadeBar(g, fade, 240 - fade, cy);

                        CanvasUtil.setClip(g, contentX, contentY, contentWidth, contentHeight);
                        int rowTop = contentY;

                        // Each row is lineHeight plus rowGap tall, and the selected row gets a red
                        // band behind its centered text. This is the same drawing as drawMenuRow,
                        // except that here the clip stays on the content box.
                        for (int i = 0; i < langNames.length; i++) {
                            String name = langNames[i];

                            boolean selected = i == langIndex;

                            if (selected) {
                                g.setColor(0xff0000);
                                g.fillRect(0, rowTop, width - 2, CanvasUtil.font.getLineHeight() + rowGap);
                            }

                            CanvasUtil.font.drawText(g, name, 120, rowTop + (rowGap >> 1), 1);
                            rowTop += CanvasUtil.font.getLineHeight() + rowGap;

                        }

                        CanvasUtil.setClip(g, 0, 0, 240, 320);

                        String hint = selectLabels[langIndex];

                        // The hint uses the same y that drawBottomLabels computes for the bottom
                        // row, but it is left-aligned at x 2.
                        int hintY = 320 - (CanvasUtil.font.getLineHeight() + rowGap);

                        CanvasUtil.font.drawText(g, hint, 2, hintY, 0);
                        break;

                    default:
                        break;
                }
                break;

            // State 1 asks about sound. Key 2097153 turns sound on and starts the music, and key
            // 4194304 turns it off. Either key leaves the screen: to the GmgMenu state 13 when
            // that menu is enabled for location 0, otherwise to the main menu.
            case 1:
                switch (action) {
                    case 1:
                        boolean consumed = false;

                        if (CanvasUtil.isKeyPressed(2097153)) {
                            CanvasUtil.setSoundOn(true);
                            CanvasUtil.playMusic();
                            consumed = true;
                        } else if (CanvasUtil.isKeyPressed(4194304)) {
                            CanvasUtil.setSoundOn(false);
                            consumed = true;
                        }

                        if (consumed) {
                            if (GmgMenu.isEnabled() && GmgMenu.getLocation() == 0) {
                                setState((byte) 13);
                            } else {
                                setState((byte) 2);
                            }
                        }
                        break;

                    case 2:
                        drawCenteredText(g, labels[27]);
                        drawBottomLabels(g, (short) 11, (short) 12);
                        break;

                    default:
                        break;
                }

                break;

            // State 2 is the main menu. itemActions holds, index for index, the state that each
            // entry in menuItems opens.
            case 2:
                switch (action) {
                    case 1:
                        // menuIndex is clamped to 0 and menuItems.length - 1 rather than wrapping
                        // around.
                        if (CanvasUtil.isKeyPressed(2)) {
                            menuIndex = (byte) Math.max(menuIndex - 1, 0);
                        }

                        if (CanvasUtil.isKeyPressed(4)) {
                            menuIndex = (byte) Math.min(menuIndex + 1, menuItems.length - 1);
                        }

                        if (CanvasUtil.isKeyPressed(2097153)) {
                            // When GameScene.lastOpenLevel() is not positive, the first item starts
                            // level 0 directly instead of opening state 8. The break skips the
                            // back-key check on this frame.
                            if (menuIndex == 0 && GameScene.lastOpenLevel() <= 0) {
                                CanvasUtil.startLevel(0);
                                break;
                            }
                            setState(itemActions[menuIndex]);
                        }

                        // The back key does not leave directly. It opens the choice screen with
                        // title 22, where the default row returns to state 2 and the other row
                        // goes to state 7.
                        if (CanvasUtil.isKeyPressed(4194304)) {
                            showChoice((short) 22, (byte) 7, (byte) 2);
                        }
                        break;

                    case 2:
                        // The main menu has no heading, so its rows start at contentTop and this
                        // clip spans the title band plus the content height.
                        CanvasUtil.setClip(g, contentX, contentTop, contentWidth, contentHeight + titleHeight);
                        rowY = contentTop;

                        for (int i = 0; i < menuItems.length; i++) {
                            drawMenuRow(g, menuItems[i], rowY, i == menuIndex);
                            rowY += CanvasUtil.font.getLineHeight() + rowGap;
                        }

                        drawBottomLabels(g, (short) 18, (short) 20);
                        break;

                    case 4:
                        // The list is built on the first entry only and kept for the life of this
                        // object, so the GmgMenu check made here is not repeated on later entries.
                        if (menuItems == null) {
                            boolean gmg = GmgMenu.isEnabled() && GmgMenu.getLocation() == 1
                                    && GmgMenu.getTitle() != null;

                            // There are six fixed entries, plus one when GmgMenu offers a title
                            // for location 1. count is therefore 6 or 7, and idx ends at count - 1
                            // after the last assignment.
                            int count = 1 + 5;
                            if (gmg) {
                                count++;
                            }

                            menuItems = new StringBuffer[count];
                            itemActions = new byte[count];

                            int idx = 0;
                            // The entry targets are: level select 8, the sound screen 3, scores
                            // 10, the page viewer 12, the optional GmgMenu entry 13, help 5 and
                            // the scrolling text 4.
                            menuItems[idx] = labels[0];
                            itemActions[idx] = 8;
                            idx++;

                            menuItems[idx] = labels[1];
                            itemActions[idx] = 3;
                            idx++;

                            menuItems[idx] = labels[2];
                            itemActions[idx] = 10;
                            idx++;

                            menuItems[idx] = labels[26];
                            itemActions[idx] = 12;
                            idx++;

                            if (gmg) {
                                menuItems[idx] = new StringBuffer(GmgMenu.getTitle());
                                itemActions[idx] = 13;
                                idx++;
                            }

                            menuItems[idx] = labels[3];
                            itemActions[idx] = 5;
                            idx++;

                            menuItems[idx] = labels[4];
                            itemActions[idx] = 4;
                        }
                        break;

                    default:
                        break;
                }
                break;

            // State 3 has two rows. Row 0 toggles sound and calls playMusic. Row 1 opens the
            // choice screen with title 24, whose default row returns here and whose other row goes
            // to state 9.
            case 3:
                switch (action) {
                    case 1:
                        if (CanvasUtil.isKeyPressed(2) && sndIndex > 0) {
                            sndIndex--;
                        }

                        if (CanvasUtil.isKeyPressed(4) && sndIndex < 1) {
                            sndIndex++;
                        }

                        // The confirm check is split by row, so one press acts only on the
                        // highlighted row.
                        if (sndIndex == 0) {
                            if (CanvasUtil.isKeyPressed(2097153)) {
                                CanvasUtil.setSoundOn(!CanvasUtil.isSoundOn());
                                CanvasUtil.playMusic();
                            }
                        } else if (CanvasUtil.isKeyPressed(2097153)) {
                            showChoice((short) 24, (byte) 9, (byte) 3);
                        }

                        if (CanvasUtil.isKeyPressed(4194304)) {
                            setState((byte) 2);
                        }
                        break;

                    case 2:
                        rowY = contentY;
                        // soundLabel is rebuilt on each paint so it follows the current sound
                        // flag: labels[5], a space, then labels[17] when sound is on or labels[16]
                        // when it is off.
                        soundLabel.setLength(0);
                        soundLabel.append(labels[5]).append(" ").append(labels[CanvasUtil.isSoundOn() ? 17 : 16]);

                        drawCenteredText(g, labels[1]);
                        CanvasUtil.setClip(g, contentX, contentY, contentWidth, contentHeight);

                        drawMenuRow(g, soundLabel, rowY, sndIndex == 0);
                        rowY += CanvasUtil.font.getLineHeight() + rowGap;
                        drawMenuRow(g, labels[25], rowY, sndIndex == 1);
                        drawBottomLabels(g, (short) 18, (short) 19);
                        break;

                    case 4:
                        sndIndex = 0;
                        break;

                    default:
                        break;
                }
                break;

            // State 4 shows scrollText as wrapped lines that scroll by whole rows. totalRows is
            // set by the paint pass, so the scroll limit comes from the last frame drawn.
            case 4:
                switch (action) {
                    case 1:
                        // Scrolling reads isKeyDown, where the selection screens read
                        // isKeyPressed. The furthest index is totalRows - visibleRows, floored at
                        // 0: 20 wrapped lines with 12 visible allow indexes 0 to 8. Before the
                        // first paint totalRows is 0, so the index cannot move.
                        if (CanvasUtil.isKeyDown(4)) {
                            scrollRowIndex = (short) Math.min(scrollRowIndex + 1, Math.max(0, totalRows - visibleRows));
                        }

                        if (CanvasUtil.isKeyDown(2)) {
                            scrollRowIndex = (short) Math.max(scrollRowIndex - 1, 0);
                        }

                        if (CanvasUtil.isKeyPressed(4194304)) {
                            setState((byte) 2);
                        }
                        break;

                    case 2:
                        // The text starts above the clip by scrollRowIndex lines, and the clip
                        // hides the rows above it. For example, index 3 with a 14-pixel line draws
                        // from contentY - 42.
                        rowY = contentY - scrollRowIndex * CanvasUtil.font.getLineHeight();

                        drawCenteredText(g, labels[4]);
                        // The clip height is visibleRows whole lines rather than contentHeight, so
                        // no partial line shows at the bottom.
                        CanvasUtil.setClip(g, contentX, contentY, contentWidth, visibleRows * CanvasUtil.font.getLineHeight());
                        totalRows = (short) CanvasUtil.font.drawWrapped(g, scrollText,
                                120, rowY, contentWidth, 1);
                        drawBottomLabels(g, (short) -1, (short) 19);

                        // titleTop + areaHeight equals the y of the bottom label row, so both
                        // arrows sit on that row, side by side at x 112 and 128. The first arrow
                        // shows while rows are hidden above, the second while rows remain below.
                        if (scrollRowIndex != 0) {
                            drawVerticalArrow(g, 112, titleTop + areaHeight, 1);
                        }

                        if (scrollRowIndex < totalRows - visibleRows) {
                            drawVerticalArrow(g, 128, titleTop + areaHeight + 9, -1);
                        }

                        break;

                    // Entering resets scrolling and computes visibleRows from contentHeight; 191
                    // pixels with 14-pixel lines gives 13 rows.
                    case 4:
                        scrollRowIndex = 0;
                        totalRows = 0;
                        visibleRows = contentHeight / CanvasUtil.font.getLineHeight();
                        break;

                    default:
                        break;
                }
                break;

            // State 5 is the help text in CanvasUtil.helpText. It scrolls the same way as state 4,
            // but with its own helpScrollIndex and helpTotalRows.
            case 5:
                switch (action) {
                    case 1:
                        if (CanvasUtil.isKeyDown(4)) {
                            helpScrollIndex = (short) Math.min(helpScrollIndex + 1, Math.max(0, helpTotalRows - visibleRows));
                        }

                        if (CanvasUtil.isKeyDown(2)) {
                            helpScrollIndex = (short) Math.max(helpScrollIndex - 1, 0);
                        }

                        if (CanvasUtil.isKeyPressed(4194304)) {
                            setState((byte) 2);
                        }
                        break;
                    case 2:
                        // An exception while drawing the wrapped text is caught on its own, so the
                        // bottom labels and arrows still paint. Any other exception in this paint
                        // is printed and ends the frame's screen drawing.
                        try {
                            rowY = contentY - helpScrollIndex * CanvasUtil.font.getLineHeight();
                            drawCenteredText(g, labels[3]);
                            CanvasUtil.setClip(g, contentX, contentY, contentWidth, visibleRows * CanvasUtil.font.getLineHeight());
                            try {
                                helpTotalRows = (short) CanvasUtil.font.drawWrapped(g, CanvasUtil.helpText,
                                        120, rowY, contentWidth, 1);
                            } catch (Exception e) {
                            }
                            drawBottomLabels(g, (short) -1, (short) 19);
                            if (helpScrollIndex != 0) {
                                drawVerticalArrow(g, 112, titleTop + areaHeight, 1);
                            }
                            if (helpScrollIndex != helpTotalRows - visibleRows) {
                                drawVerticalArrow(g, 128, titleTop + areaHeight + 9, -1);
                            }
                        } catch (Exception e) {
                            System.out.println("Excep" + e);
                        }
                        break;
                    case 4:
                        helpScrollIndex = 0;
                        helpTotalRows = 0;
                        visibleRows = contentHeight / CanvasUtil.font.getLineHeight();
                        break;
                    default:
                        break;
                }
                break;

            // State 6 is the two-row confirmation screen set up by showChoice. titleIndex picks
            // its heading, and the row chosen with confirm decides the next state. This state has
            // no back-key handling.
            case 6:
                switch (action) {
                    case 1:
                        // These checks read isKeyDown, so the highlight moves between the two rows
                        // while the key is reported down.
                        if (CanvasUtil.isKeyDown(2) && optionIndex > 0) {
                            optionIndex--;
                        }

                        if (CanvasUtil.isKeyDown(4) && optionIndex < 1) {
                            optionIndex++;
                        }

                        if (CanvasUtil.isKeyPressed(2097153)) {
                            if (optionIndex == 0) {
                                setState(primaryAction);
                            } else {
                                setState(secondaryAction);
                            }
                        }
                        break;

                    case 2:
                        // Row 0 shows labels[12] and leads to primaryAction; row 1 shows
                        // labels[11] and leads to secondaryAction.
                        drawCenteredText(g, labels[titleIndex]);
                        CanvasUtil.setClip(g, contentX, contentY, contentWidth, contentHeight);

                        rowY = contentY;
                        drawMenuRow(g, labels[12], rowY, optionIndex == 0);
                        rowY += CanvasUtil.font.getLineHeight() + rowGap;
                        drawMenuRow(g, labels[11], rowY, optionIndex == 1);
                        drawBottomLabels(g, (short) 18, (short) -1);
                        break;

                    // Each entry starts on row 0, the primaryAction row.
                    case 4:
                        optionIndex = 0;
                        break;

                    default:
                        break;
                }
                break;

            // State 7 acts only on entry. It hands over to GmgMenu when that menu is enabled for
            // location 2; otherwise it exits the application.
            case 7:
                if (action == 4) {
                    if (GmgMenu.isEnabled() && GmgMenu.getLocation() == 2) {
                        setState((byte) 13);
                    } else {
                        CanvasUtil.exitApp();
                    }
                }
                break;

            // State 8 picks a level to start, one page per level, and shows that level's stored
            // stats. The spinner and terap animations advance here, in the update action, and are
            // drawn in paint.
            case 8:
                switch (action) {
                    case 1:
                        // Key 16 moves forward and key 8 moves back, clamped to 0 and pageCount.
                        // pageCount is the last page index, not a number of pages.
                        if (CanvasUtil.isKeyPressed(16)) {
                            pageIndex = (short) Math.min(pageCount, pageIndex + 1);
                        }

                        if (CanvasUtil.isKeyPressed(8)) {
                            pageIndex = (short) Math.max(0, pageIndex - 1);
                        }

                        // The break after startLevel skips the back-key check and the animation
                        // steps on that frame.
                        if (CanvasUtil.isKeyPressed(2097153)) {
                            CanvasUtil.startLevel(pageIndex);
                            break;
                        }

                        if (CanvasUtil.isKeyPressed(4194304)) {
                            setState((byte) 2);
                        }

                        spinner.advance();
                        terapSprite.advance();
                        break;

                    case 2:
                        drawCenteredText(g, labels[23]);
                        drawBottomLabels(g, (short) 18, (short) 19);

                        // The same index selects from levelStats and pageTexts, so both arrays
                        // need at least pageCount + 1 entries.
                        int level = pageIndex;

                        // per-level stats are packed into one int
                        int ropes = GameScene.levelStats[level] >>> 24;
                        // Top 8 bits, then bits 16 to 23, then the low 15 bits; bit 15 is not
                        // read. For example, 0x03050010 gives ropes 3, itemsTaken 5 and
                        // itemCount 16.
                        int itemsTaken = (GameScene.levelStats[level] >> 16) & 0xff;
                        int itemCount = GameScene.levelStats[level] & 0x7fff;

                        int labelY = contentY + 8;

                        // Half the title width puts each arrow 20 pixels clear of the text; a
                        // 60-pixel title places them at x 70 and 170.
                        int textWidth = CanvasUtil.font.measureWidth(pageTexts[level]) >> 1;
                        CanvasUtil.font.drawText(g, pageTexts[level], 120, labelY, 1);
                        if (pageIndex > 0) {
                            drawHorizontalArrow(g, 120 - (textWidth + 20), labelY + (CanvasUtil.font.getLineHeight() >> 1), -1);
                        }

                        if (pageIndex < pageCount) {
                            drawHorizontalArrow(g, 120 + (textWidth + 20), labelY + (CanvasUtil.font.getLineHeight() >> 1), 1);
                        }

                        // The gap below the title includes terapHeight, which leaves room for the
                        // terap sprite drawn beside the next line.
                        labelY += CanvasUtil.font.getLineHeight() + rowGap + terapHeight;

                        CanvasUtil.textBuffer.setLength(0);

                        // The row shows labels[28] and then itemsTaken/itemCount; the packed
                        // example above gives 5/16.
                        CanvasUtil.textBuffer.append(labels[28]).append("  :  ").append(itemsTaken).append("/").append(itemCount);

                        textWidth = CanvasUtil.font.measureWidth(CanvasUtil.textBuffer) >> 1;
                        CanvasUtil.font.drawText(g, CanvasUtil.textBuffer, 120 + 2, labelY, 1);

                        // The text is centered 2 pixels right of 120. The sprite is placed one
                        // terapWidth to the left of the text's left edge, at 120 - (halfWidth +
                        // terapWidth).
                        terapSprite.draw(g, 120 - (textWidth + terapWidth), labelY + CanvasUtil.font.getLineHeight());

                        // The 6 extra pixels separate the two stat rows.
                        labelY += CanvasUtil.font.getLineHeight() + rowGap + (6);

                        CanvasUtil.textBuffer.setLength(0);

                        CanvasUtil.textBuffer.append(labels[29]).append("  :  ").append(ropes);

                        textWidth = CanvasUtil.font.measureWidth(CanvasUtil.textBuffer) >> 1;
                        CanvasUtil.font.drawText(g, CanvasUtil.textBuffer, 120 + 2, labelY, 1);

                        // The spinner is placed left of the rope count the same way, using
                        // spinWidth.
                        spinner.draw(g, 120 - (textWidth + spinWidth), labelY + CanvasUtil.font.getLineHeight());
                        break;

                    // Entering starts on level 0.
                    case 4:
                        pageIndex = 0;

                        if (allLevelsUnlocked) {
                            // With everything unlocked every level is selectable. Otherwise the
                            // last selectable index comes from GameScene.lastOpenLevel().
                            pageCount = (short) (GameScene.levelIds.length - 1);
                        } else {
                            pageCount = (short) GameScene.lastOpenLevel();
                        }
                        break;

                    default:
                        break;
                }
                break;

            // State 9 runs on its first update after entry. It zeroes every level's packed stats,
            // restores the stored score table to its starting five names and scores, saves, and
            // returns to state 3.
            case 9:
                if (action == 1) {
                    for (int i = 0; i < GameScene.levelStats.length; i++) {
                        GameScene.levelStats[i] = 0;
                    }

                    // New arrays replace the old ones instead of being filled in place.
                    defaultInitials = new byte[][]{
                                {(byte) 'B', (byte) 'A', (byte) 'T'},
                                {(byte) 'M', (byte) 'A', (byte) 'N'},
                                {(byte) 'J', (byte) 'O', (byte) 'K'},
                                {(byte) 'P', (byte) 'E', (byte) 'N'},
                                {(byte) 'R', (byte) 'I', (byte) 'D'}
                            };
                    defaultScores = new int[]{500, 400, 300, 200, 100};

                    CanvasUtil.saveRecords();
                    setState((byte) 3);
                }
                break;

            // States 10 and 11 share one routine. State 10 only shows the table; state 11 also
            // inserts GameScene.coins and takes initials.
            case 10:
                updateScoresScreen(action, g, false);
                break;

            case 11:
                updateScoresScreen(action, g, true);
                break;

            // State 12 pages through six text pages, 0 to 5, with a turn animation from
            // rogueSprite. It scrolls each page's wrapped text inside a panel measured from the
            // sprite archive.
            case 12:
                switch (action) {
                    case 1:
                        // The page and scroll keys are read only after the turn animation has
                        // finished, so the page cannot change mid-turn. The back key is checked
                        // outside that test and works at any time.
                        rogueSprite.advance();
                        if (rogueSprite.isFinished()) {
                            if (scrollDirection != 0) {
                                // After a turn finishes, the sprite rests on frame roguePage + 1.
                                rogueSprite.setFrame(roguePage + 1);
                                scrollDirection = 0;
                            }

                            if (CanvasUtil.isKeyPressed(16) && roguePage < 5) {
                                scrollOffset = 0;
                                scrollDirection = 1;
                                roguePage++;

                                // Pages run from 0 to 5. Going back replays the transition into
                                // the page just left (roguePage + 1), with -1 as the last argument.
                                rogueSprite.playRepeated(roguePage, 1, 1);
                            }

                            if (CanvasUtil.isKeyPressed(8) && roguePage > 0) {
                                scrollOffset = 0;
                                scrollDirection = -1;
                                roguePage--;

                                rogueSprite.playRepeated(roguePage + 1, 1, -1);
                            }

                            if (CanvasUtil.isKeyDown(2) && scrollOffset > 0) {
                                scrollOffset--;
                            }

                            // The scroll limit uses rogueRows from the last paint; 15 rows with 8
                            // visible let the offset run from 0 to 7.
                            if (CanvasUtil.isKeyDown(4) && scrollOffset < rogueRows - visibleRows) {
                                scrollOffset++;
                            }
                        }

                        if (CanvasUtil.isKeyPressed(4194304)) {
                            setState((byte) 2);
                        }
                        break;

                    case 2:
                        // The sprite is drawn at panelX, which centers the archive's bounds
                        // rectangle, and at contentTop.
                        rogueSprite.draw(g, panelX, contentTop);
                        drawBottomLabels(g, (short) -1, (short) 19);
                        CanvasUtil.setClip(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
                        // The text is centered in the panel and starts scrollOffset lines above
                        // its top. A line here is CanvasUtil.font's height, the same unit
                        // visibleRows is counted in.
                        rogueRows = rogueFont.drawWrapped(g, rogueTexts[roguePage],
                                panelRect[0] + (panelRect[2] >> 1), panelRect[1] - scrollOffset * CanvasUtil.font.getLineHeight(), panelRect[2], 1);
                        CanvasUtil.setClip(g, 0, 0, 240, 320);

                        // The vertical arrows sit 12 pixels outside the panel's outer frame. The
                        // horizontal ones sit at x 110 and 130, on the row two lines below y 160.
                        if (scrollOffset != 0) {
                            drawVerticalArrow(g, panelRect[0] + (panelRect[2] >> 1), panelTop - 12, 1);
                        }

                        if (scrollOffset != rogueRows - visibleRows) {
                            drawVerticalArrow(g, panelRect[0] + (panelRect[2] >> 1), panelBottom + 12, -1);
                        }

                        if (roguePage != 0) {
                            drawHorizontalArrow(g, 110, (CanvasUtil.font.getLineHeight() << 1) + 160, -1);
                        }

                        if (roguePage != 5) {
                            drawHorizontalArrow(g, 130, (CanvasUtil.font.getLineHeight() << 1) + 160, 1);
                        }
                        break;

                    // Entering resets to page 0 and shows frame 1. It then derives the text panel
                    // from the archive rectangles named text and bounds.
                    case 4:
                        scrollDirection = 0;
                        scrollOffset = 0;
                        roguePage = 0;
                        rogueSprite.setFrame(roguePage + 1);

                        rogueArchive.findOpRect(0, 0, "text", panelRect);
                        rogueArchive.findOpRect(0, 0, "bounds", textBounds);
                        // Shift binds more loosely than minus, so this is (240 - boundsWidth) >>
                        // 1; a bounds width of 200 gives panelX 20.
                        panelX = (short) (240 - textBounds[2] >> 1);
                        panelRect[0] += panelX;
                        panelRect[1] += contentTop;
                        // panelTop and panelBottom record the outer edges before the one-pixel
                        // inset on every side, and the arrows are placed from them.
                        panelTop = panelRect[1];
                        panelBottom = (short) (panelRect[1] + panelRect[3]);
                        panelRect[0] += 1;
                        panelRect[1] += 1;
                        panelRect[2] -= 2;
                        panelRect[3] -= 2;

                        // shrink the text area to whole rows and center it vertically
                        visibleRows = panelRect[3] / CanvasUtil.font.getLineHeight();
                        // For example, an inner height of 100 with 12-pixel lines gives 8 rows and
                        // 96 pixels, and moves the top down by (100 - 96) >> 1 = 2.
                        short rowsHeight = (short) (visibleRows * CanvasUtil.font.getLineHeight());

                        panelRect[1] += (short) (panelRect[3] - rowsHeight) >> 1;
                        panelRect[3] = rowsHeight;
                        break;

                    default:
                        break;
                }
                break;

            // State 13 hands update, paint and entry to GmgMenu. When GmgMenu reports done,
            // location 2 exits the application and any other location returns to the main menu.
            case 13:
                switch (action) {
                    case 1:
                        GmgMenu.update();
                        if (GmgMenu.isDone()) {
                            if (GmgMenu.getLocation() == 2) {
                                CanvasUtil.exitApp();
                            } else {
                                setState((byte) 2);
                            }
                        }
                        break;
                    case 2:
                        GmgMenu.paint(g);
                        break;
                    case 4:
                        GmgMenu.init();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches the language and loads every text the menus need. labels and scoreLabel are set
     * before the try, so if a later load fails they stay set while needsLoad stays true.
     */
    private void loadAssets(int lang) {
        CanvasUtil.wasPaused = true;
        CanvasUtil.language = (byte) lang;
        CanvasUtil.applyLanguage();
        // m.cxt is split three times, with arguments 1, 3 and 4, to fill labels, pageTexts and
        // rogueTexts.
        labels = CanvasUtil.splitText("m.cxt", 1);
        scoreLabel = labels[28];

        try {
            CanvasUtil.helpText = CanvasUtil.loadText("h.cxt", 1);
            scrollText = CanvasUtil.loadText("a.cxt", 1);
            pageTexts = CanvasUtil.splitText("m.cxt", 3);

            // scrollText gets a space and then a fixed string appended. These appends must come
            // after its load, and they add to it once per call.
            scrollText.append(" ");
            rogueTexts = CanvasUtil.splitText("m.cxt", 4);
            scrollText.append("1.0.0");

            needsLoad = false;
        } catch (Exception e) {
            System.out.println("Ex" + e);
        }
    }

    /**
     * Drives states 10 and 11; center is true only for state 11. The stored table lives in
     * defaultScores and defaultInitials. hiScores and hiInitials are a working copy rebuilt on
     * each entry, and only a confirmed entry copies them back.
     */
    private void updateScoresScreen(int action, Graphics g, boolean center) {
        switch (action) {
            case 4:
                // These loops assume five rows of three letters in every score array.
                for (int i = 0; i < 5; i++) {
                    hiScores[i] = defaultScores[i];

                    for (int j = 0; j < 3; j++) {
                        hiInitials[i][j] = defaultInitials[i][j];
                    }
                }

                newScoreRank = -1;

                if (center) {
                    for (int i = 0; i < hiScores.length; i++) {
                        // The first rank whose score is beaten takes the new score, and the rows
                        // below shift down one, dropping the last. With 500, 400, 300, 200, 100
                        // and 350 coins the rank is 2 and the table becomes 500, 400, 350, 300,
                        // 200. A tie does not place, because the test is strictly greater.
                        if (GameScene.coins > hiScores[i]) {
                            newScoreRank = i;
                            for (int j = hiScores.length - 1; j > newScoreRank; j--) {
                                hiScores[j] = hiScores[j - 1];
                                for (int k = 0; k < hiInitials[0].length; k++) {
                                    hiInitials[j][k] = hiInitials[j - 1][k];
                                }
                            }
                            break;
                        }
                    }

                    // With no place earned, setState(10) switches to view mode from inside this
                    // enter handler. That runs the copy again with center false.
                    if (newScoreRank < 0) {
                        setState((byte) 10);
                    } else {
                        // The placed row's initials are zeroed and handed to
                        // CanvasUtil.beginNameEntry as the buffer to edit. Zero marks an empty
                        // letter, both here and in the paint code.
                        for (int i = 0; i < hiInitials[newScoreRank].length; i++) {
                            hiInitials[newScoreRank][i] = 0;
                        }
                        hiScores[newScoreRank] = GameScene.coins;
                        CanvasUtil.beginNameEntry(hiInitials[newScoreRank]);
                    }
                }
                break;

            case 1:
                if (center) {
                    CanvasUtil.updateNameEntry();
                    // Key 2097152 commits only once the first letter is set. The working table is
                    // copied into the stored arrays, name entry ends and the records are saved.
                    // Key 4194304 ends name entry and leaves without copying, so the stored table
                    // is unchanged.
                    if (CanvasUtil.isKeyPressed(2097152) && hiInitials[newScoreRank][0] != 0) {
                        for (int i = 0; i < 5; i++) {
                            defaultScores[i] = hiScores[i];
                            for (int j = 0; j < 3; j++) {
                                defaultInitials[i][j] = hiInitials[i][j];
                            }
                        }

                        CanvasUtil.endNameEntry();
                        CanvasUtil.saveRecords();
                        setState((byte) 2);
                    }
                    if (CanvasUtil.isKeyPressed(4194304)) {
                        CanvasUtil.endNameEntry();
                        setState((byte) 2);
                    }
                    break;
                }
                // In view mode only the back key acts, and it still calls endNameEntry.
                if (CanvasUtil.isKeyPressed(4194304)) {
                    CanvasUtil.endNameEntry();
                    setState((byte) 2);
                }
                break;

            case 2:
                drawCenteredText(g, labels[2]);
                CanvasUtil.setClip(g, contentX, contentY, contentWidth, 320);

                CanvasUtil.textBuffer.setLength(0);

                // Column widths come from sample strings: four W's for names, "99." for ranks and
                // "9999" for scores. startX centers their sum; widths 40, 20 and 36 give (240 -
                // 96) >> 1 = 72.
                int nameW = CanvasUtil.font.measureString("WWWW");
                int rankW = CanvasUtil.font.measureString("99.");
                int scoreW = CanvasUtil.font.measureString("9999");
                int startX = 240 - (nameW + rankW + scoreW) >> 1;

                int rowY = contentY;
                for (int i = 0; i < hiInitials.length; i++) {
                    CanvasUtil.textBuffer.setLength(0);
                    CanvasUtil.textBuffer.append(i + 1).append('.');
                    CanvasUtil.font.drawText(g, CanvasUtil.textBuffer, startX, rowY, 0);

                    CanvasUtil.textBuffer.setLength(0);
                    for (int j = 0; j < CanvasUtil.nameLength(hiInitials[i]); j++) {
                        CanvasUtil.textBuffer.append((char) hiInitials[i][j]);
                    }
                    CanvasUtil.font.drawText(g, CanvasUtil.textBuffer, startX + rankW, rowY, 0);

                    CanvasUtil.textBuffer.setLength(0);
                    CanvasUtil.textBuffer.append(hiScores[i]);
                    CanvasUtil.font.drawText(g, CanvasUtil.textBuffer, startX + rankW + nameW, rowY, 0);
                    rowY += CanvasUtil.font.getLineHeight();
                }

                if (center) {
                    rowY += CanvasUtil.font.getLineHeight();

                    int charWidth = CanvasUtil.font.measureString("W");
                    int spaceWidth = CanvasUtil.font.measureString(" ");
                    int totalWidth = charWidth * 3 + spaceWidth * 2;
                    // The three letter cells are each a W wide with a space between them, centered
                    // the same way. W width 10 and space 4 give 38 pixels and xStart 101.
                    int xStart = 240 - (totalWidth) >> 1;

                    for (int i = 0; i < 3; i++) {
                        CanvasUtil.textBuffer.setLength(0);
                        // Empty letters, stored as zero, draw nothing but keep their underline.
                        if (hiInitials[newScoreRank][i] > 0) {
                            CanvasUtil.textBuffer.append((char) hiInitials[newScoreRank][i]);
                            CanvasUtil.font.drawText(g, CanvasUtil.textBuffer, xStart + (charWidth >> 1), rowY, 1);
                        }

                        // the underline under the letter being edited blinks red
                        if (CanvasUtil.getCaretIndex() == i && (CanvasUtil.timestamp & 8L) == 0L) {
                            g.setColor(0xff0000);
                        } else {
                            g.setColor(0xffffff);
                        }

                        g.drawLine(xStart, rowY + CanvasUtil.font.getLineHeight(), xStart + charWidth, rowY
                                + CanvasUtil.font.getLineHeight());
                        xStart += charWidth + spaceWidth;
                    }
                }

                // The left label, labels[18], appears only once a first letter exists, matching
                // the commit condition in the update action.
                if (center) {
                    if (hiInitials[newScoreRank][0] != 0) {
                        drawBottomLabels(g, (short) 18, (short) 30);
                    } else {
                        drawBottomLabels(g, (short) -1, (short) 30);
                    }
                } else {
                    drawBottomLabels(g, (short) -1, (short) 19);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws a one-pixel horizontal line that is white between left + 64 and right - 64. Over the
     * outer 64 pixels at each end it ramps from black up toward white.
     */
    private static void drawFadeBar(Graphics g, int left, int right, int y) {
        g.setColor(0xffffff);
        g.drawLine(left + 64, y, right - 64, y);
        int brightness = 0;

        // Brightness steps by 4, from 0 at the outermost pixel to 252 at the 64th, so each ramp
        // meets the white middle at nearly full level.
        for (int i = 0; i < 64; i++) {
            g.setColor(brightness, brightness, brightness);

            g.drawLine(left + i, y, left + i, y);
            g.drawLine(right - i, y, right - i, y);
            brightness += 4;
        }
    }

    /**
     * Draws a label as the screen heading, centered on titleWidth at the middle of the title band
     * below the logo, with a fade bar under it. The clip is reset to the full screen first.
     */
    private void drawCenteredText(Graphics g, StringBuffer text) {
        CanvasUtil.setClip(g, 0, 0, 240, 320);

        int cx = titleWidth >> 1;
        int cy = contentTop + (titleHeight >> 1);

        CanvasUtil.font.measureWidth(text);
        CanvasUtil.font.drawText(g, text, cx, cy, 3);
        g.setColor(0xffffff);

        // The bar sits half a line plus 2 pixels below the text center, just under the text.
        int y = cy + ((CanvasUtil.font.getLineHeight() >> 1) + 2);

        int fade = 20;
        drawFadeBar(g, fade, 240 - fade, y);
    }

    /**
     * Draws one centered menu row at rowY. The selected row gets a red band that is width - 2 wide
     * and one line plus rowGap tall. The clip is reset to the full screen, so a clip set by the
     * caller does not apply to the row.
     */
    private void drawMenuRow(Graphics g, StringBuffer text, int rowY, boolean selected) {
        CanvasUtil.setClip(g, 0, 0, 240, 320);

        if (selected) {
            g.setColor(0xff0000);
            g.fillRect(0, rowY, width - 2, CanvasUtil.font.getLineHeight() + rowGap);
        }

        CanvasUtil.font.drawText(g, text, 120, rowY + (rowGap >> 1), 1);
    }

    /**
     * Draws the two soft-key labels on the bottom row; an index below 0 leaves that side empty. It
     * reads the static labels table, so loadAssets must have run before any non-negative index is
     * passed.
     */
    public static void drawBottomLabels(Graphics g, short leftIndex, short rightIndex) {
        CanvasUtil.setClip(g, 0, 0, 240, 320);

        StringBuffer leftLabel = leftIndex >= 0 ? labels[leftIndex] : null;
        StringBuffer rightLabel = rightIndex >= 0 ? labels[rightIndex] : null;

        int leftWidth = leftLabel != null ? CanvasUtil.font.measureWidth(leftLabel) + 2 : 0;
        int rightWidth = rightLabel != null ? CanvasUtil.font.measureWidth(rightLabel) + 2 : 0;

        // The left label is centered in a slot as wide as the wider label. The right slot uses the
        // same width unless the left label is 48 pixels or wider, in which case it uses only its
        // own width. Left 30 and right 40 center them at x 20 and 220; left 60 and right 40 center
        // them at 30 and 220.
        int maxWidth = Math.max(leftWidth, rightWidth);

        int rowY = 320 - (CanvasUtil.font.getLineHeight() + rowGap);

        if (leftLabel != null) {
            CanvasUtil.font.drawText(g, leftLabel, maxWidth >> 1, rowY, 1);
        }

        leftWidth = Math.max(leftWidth >= 48 ? 0 : leftWidth, rightWidth);

        if (rightLabel != null) {
            CanvasUtil.font.drawText(g, rightLabel, 240 - (leftWidth >> 1), rowY, 1);
        }
    }

    /**
     * Sets up state 6. The arguments are stored crosswise, primary into secondaryAction and
     * secondary into primaryAction. So showChoice(22, 7, 2) makes the default row 0 lead to state
     * 2 and row 1 to state 7.
     */
    private void showChoice(short titleId, byte primary, byte secondary) {
        titleIndex = titleId;
        primaryAction = secondary;
        secondaryAction = primary;
        setState((byte) 6);
    }

    /**
     * The leave action goes to the old state before the state changes, and the enter action goes
     * to the new one after. state starts at 0, so the first call from update() also sends leave to
     * state 0.
     */
    private void setState(byte next) {
        if (state >= 0) {
            updateState((byte) 3, null);
        }

        state = next;
        updateState((byte) 4, null);
    }

    /**
     * Draws a filled triangle 8 pixels tall and 8 wide, centered on cx. A positive dir points the
     * apex up, one pixel below cy, and uses the bright color while key 2 is down. A negative dir
     * points it down with the apex at cy and lights on key 4. dir 0 draws nothing.
     */
    private static void drawVerticalArrow(Graphics g, int cx, int cy, int dir) {
        if (dir > 0) {
            int y = cy + 1;
            int h = 8;

            if (CanvasUtil.isKeyDown(2)) {
                g.setColor(0xfff799);
            } else {
                g.setColor(0x8f8709);
            }

            CanvasUtil.fillTriangle(g, cx, y, cx - 4, y + h, cx + 4, y + h);
        } else if (dir < 0) {
            if (CanvasUtil.isKeyDown(4)) {
                g.setColor(0xfff799);
            } else {
                g.setColor(0x8f8709);
            }

            CanvasUtil.fillTriangle(g, cx, cy, cx + 4, cy - 8, cx - 4, cy - 8);
        }
    }

    /**
     * Draws horizontal arrows the same way, with the base 8 pixels behind the apex. A negative dir
     * points left with the apex at cx and lights on key 8; a positive dir points right and lights
     * on key 16.
     */
    private static void drawHorizontalArrow(Graphics g, int cx, int cy, int dir) {
        if (dir < 0) {
            if (CanvasUtil.isKeyDown(8)) {
                g.setColor(0xfff799);
            } else {
                g.setColor(0x8f8709);
            }

            CanvasUtil.fillTriangle(g, cx, cy, cx + 8, cy - 4, cx + 8, cy + 4);
        } else if (dir > 0) {
            if (CanvasUtil.isKeyDown(16)) {
                g.setColor(0xfff799);
            } else {
                g.setColor(0x8f8709);
            }

            CanvasUtil.fillTriangle(g, cx, cy, cx - 8, cy - 4, cx - 8, cy + 4);
        }
    }

    /**
     * Loads and lays out the menu, and reports progress through CanvasUtil.loadTotal and loadDone
     * with six Scene.tickFrame calls, matching the total of 6. Any exception ends the method
     * silently and skips the final setState.
     */
    @Override
    public final void update() {
        CanvasUtil.loadTotal = 6;
        CanvasUtil.loadDone = 0;

        Scene.tickFrame();

        try {
            if (this.mode != 0) {
                // A nonzero mode means a language is already chosen, so the texts are loaded for
                // CanvasUtil.language and the music is restarted.
                loadAssets(CanvasUtil.language);
                CanvasUtil.stopMusic();
                CanvasUtil.playMusic();
            }

            // sharedSheet and the static terapSprite with its sizes are created once and survive
            // release(). The spinner, images and rogue archive are loaded on every call.
            if (CanvasUtil.sharedSheet == null) {
                CanvasUtil.sharedSheet = SpriteSheet.load("stuff.csa3");
            }

            Scene.tickFrame();

            logo = CanvasUtil.loadImage("menulogo.png");
            Scene.tickFrame();
            spinner = new Animator(CanvasUtil.sharedSheet);
            spinner.playLoopNamed("spin1");
            if (terapSprite == null) {
                terapSprite = new Animator(CanvasUtil.sharedSheet);
                terapSprite.playLoopNamed("terap");
                // Bounds indexes 2 and 3 serve as width and height. spinWidth reads the "spin1"
                // entry through terapSprite's frames because both entries come from the same
                // sheet.
                terapWidth = terapSprite.frames.getBounds("terap")[2];
                terapHeight = terapSprite.frames.getBounds("terap")[3];
                spinWidth = terapSprite.frames.getBounds("spin1")[2];
            }

            rogueArchive = SpriteSheet.load("rogues.csa3");
            rogueSprite = new Animator(rogueArchive);
            rogueSprite.playRepeated(0, 1, 1);
            rogueFont = BitmapFont.loadFont("9", 0xfff799);
            Scene.tickFrame();
            skylineTile = CanvasUtil.loadImage("skyline_tile.png");
            Scene.tickFrame();
            batLight = CanvasUtil.loadImage("batlight.png");
            Scene.tickFrame();

            // Example with an 80-pixel logo and 14-pixel lines: contentTop 90, titleHeight 16,
            // titleTop 105, areaHeight 320 - 105 - 16 = 199, contentY 109, contentHeight 191 and
            // contentWidth 232.
            if (logo != null) {
                contentTop = (short) (logo.getHeight() + 10);
            } else {
                contentTop = 20;
            }

            titleWidth = 240;
            titleHeight = (short) (CanvasUtil.font.getLineHeight() + 2);
            titleTop = (short) (contentTop + titleHeight - 1);

            // area between the title and the bottom labels
            width = 240;
            // areaHeight stops above the bottom label row, so titleTop + areaHeight is that row's
            // y.
            areaHeight = (short) (320 - titleTop);
            areaHeight -= CanvasUtil.font.getLineHeight() + rowGap;

            // content box with 4 pixels of padding
            contentX = 4;
            contentY = (short) (titleTop + 4);
            contentWidth = (short) (width - 8);
            contentHeight = (short) (areaHeight - 8);

            // The start state is entered only after the layout is set, so its enter handler can
            // use these values.
            setState(this.mode);
        } catch (Exception e) {

        }
    }

    /**
     * Paints the backdrop and then the current screen. Sixty-four bands, each 6 pixels tall, step
     * down the 320-pixel screen every 5 pixels, overlapping by one. They shade from black at the
     * top to RGB 43, 44, 63 at band 63.
     */
    @Override
    public final void render(Graphics g) {
        for (int i = 0; i < 64; ++i) {
            int r = i * 44 >> 6;
            int gr = i * 45 >> 6;
            int b = i * 65 >> 6;

            g.setColor(r, gr, b);
            g.fillRect(0, (i * 320) >> 6, 240, 6);
        }

        // The light is drawn first so that the skyline and the logo cover it.
        if (batLight != null) {
            g.drawImage(batLight, glowX, glowY, 0);
        }

        // Two copies side by side, shifted left by scrollX, keep the strip filled as it scrolls.
        // tick keeps scrollX between 0 and twice the tile width minus 240.
        if (skylineTile != null) {
            g.drawImage(skylineTile, -scrollX, 320 - skylineTile.getHeight(), 0);
            g.drawImage(skylineTile, -scrollX + skylineTile.getWidth(), 320 - skylineTile.getHeight(), 0);
        }

        // The logo is hidden in state 13, where GmgMenu paints the screen.
        if (logo != null && state != 13) {
            g.drawImage(logo, (240 - logo.getWidth()) >> 1, 0, 0);
        }

        updateState((byte) 2, g);
    }

    /**
     * Drops the references to the per-load assets and texts, releases GmgMenu and asks CanvasUtil
     * to collect garbage. terapSprite with its sizes and the score arrays are left in place.
     */
    @Override
    public final void release() {
        labels = null;
        logo = null;
        skylineTile = null;
        spinner = null;
        pageTexts = null;
        batLight = null;
        rogueFont = null;
        rogueSprite = null;
        rogueArchive = null;
        rogueTexts = null;
        GmgMenu.release();
        CanvasUtil.collectGarbage();
    }

    /**
     * Per-frame logic: moves the skyline and the light, then sends the update action to the
     * current state.
     */
    @Override
    public final void tick() {
        if (skylineTile != null) {
            // The skyline bounces between 0 and twice the tile width minus the screen width, one
            // pixel per tick. A 200-pixel tile gives a range of 0 to 160, and at each end the step
            // flips sign.
            int maxScroll = (skylineTile.getWidth() << 1) - 240;

            scrollX += scrollStep;

            if (scrollX >= maxScroll) {
                scrollStep = -scrollStep;
                scrollX = maxScroll;
            } else if (scrollX < 0) {
                scrollX = 0;
                scrollStep = -scrollStep;
            }
        }

        if (batLight != null) {
            int scale = 60;
            int fy = 40;
            // angle steps 2 degrees per tick and wraps at 360, so one full cycle takes 180 ticks.
            angle += 2;

            if (angle >= 360) {
                angle -= 360;
            }

            // The sin and cos results are shifted right by 16, so they are used as fixed-point
            // values with 16 fraction bits. x swings 60 pixels around 120 while y swings 40 around
            // 160 at twice the rate, tracing a figure-eight. At angle 90, x is 180 and y is 120.
            glowX = ((scale * CanvasUtil.sin(angle)) >> 16) + 120;
            glowY = ((fy * CanvasUtil.cos((angle << 1) % 360)) >> 16) + 160;

            // Subtracting half the image size makes the path track the image's center.
            glowX -= batLight.getWidth() >> 1;
            glowY -= batLight.getHeight() >> 1;
        }

        updateState((byte) 1, null);

    }

    /**
     * When true, the level screen lets every entry of GameScene.levelIds be chosen.
     */
    public static boolean allLevelsUnlocked = false;
    /**
     * loadAssets sets this to labels[28], the label the level screen shows before the item count.
     */
    public static StringBuffer scoreLabel;
    private static final int MAX_SKY_MOVE = 1;
    /**
     * Cleared only when loadAssets finishes all its loads without an exception.
     */
    public static boolean needsLoad = true;
    private int scrollX;
    /**
     * Signed skyline step per tick; tick flips its sign at each end of the range.
     */
    private int scrollStep = MAX_SKY_MOVE;
    private int glowX;
    private int glowY;

    /**
     * Extra pixels added to the line height for menu rows and for the bottom label row.
     */
    private static short rowGap = 2;

    private int angle;
    private Image skylineTile;
    private Image batLight;

    /**
     * Rows that fit in the current text area; states 4, 5 and 12 each set it on entry.
     */
    private int visibleRows;
    private short totalRows;

    private Animator spinner;
    public static Animator terapSprite;
    public static short terapWidth;
    private static short terapHeight;
    private static short spinWidth;
    private StringBuffer scrollText;
    private short roguePage;
    private byte scrollDirection;

    private short scrollOffset;
    private int rogueRows;
    private short helpScrollIndex;
    private short helpTotalRows;

    private BitmapFont rogueFont;
    private StringBuffer[] rogueTexts;
    private short panelX;
    private short panelTop;
    private short panelBottom;
    /**
     * State 12's inner text rectangle as x, y, width and height, filled in on entry.
     */
    private final short[] panelRect = new short[4];
    private SpriteSheet rogueArchive;

    private Animator rogueSprite;
    private final short[] textBounds = new short[4];
    private short scrollRowIndex;

    private StringBuffer[] pageTexts;

    private int newScoreRank;

    /**
     * Current screen. It starts at 0, so the first setState call also sends the leave action.
     */
    private byte state = 0;
    private byte mode;

    private Image logo;

    /**
     * Static so that the static drawBottomLabels can read it; it is null until loadAssets runs.
     */
    private static StringBuffer[] labels;
    private StringBuffer[] menuItems;
    private byte[] itemActions;

    /**
     * Top of the title band, just below the logo.
     */
    private static short contentTop;

    private short contentHeight;

    private short areaHeight;

    private short width;

    private short contentY;

    private byte menuIndex;

    /**
     * Target states for rows 0 and 1 of the choice screen.
     */
    private byte primaryAction;

    private byte secondaryAction;

    private short contentWidth;

    private short contentX;

    /**
     * The current level page and the highest page index allowed.
     */
    private short pageIndex;
    private short pageCount;

    private short optionIndex;
    private short titleIndex;
    /**
     * selectLabels, langNames and langTitles are parallel arrays, with one entry per language in
     * langIndex order.
     */
    private final String[] selectLabels = {"Select", "S\u00e9lect.", "Scegli", "Ausw\u00e4hlen", "Seleccionar", "Seleccionar"};
    private String[] langNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "Portuguese"};

    private final String[] langTitles = {"Select Language", "S\u00e9lection de la langue", "Scegli la lingua",
        "Sprache w\u00e4hlen", "Seleccionar idioma", "Seleccionar idioma"};
    private short sndIndex;
    private StringBuffer soundLabel = new StringBuffer();

    private byte langIndex;

    private short titleWidth;

    private short titleHeight;

    private short titleTop;

    /**
     * The stored score table: five rows of three letter codes with their scores. A committed entry
     * writes it back, and state 9 resets it.
     */
    static byte[][] defaultInitials = {
        {(byte) 'B', (byte) 'A', (byte) 'T'},
        {(byte) 'M', (byte) 'A', (byte) 'N'},
        {(byte) 'J', (byte) 'O', (byte) 'K'},
        {(byte) 'P', (byte) 'E', (byte) 'N'},
        {(byte) 'R', (byte) 'I', (byte) 'D'}
    };
    static int[] defaultScores = {
        500, 400, 300, 200, 100
    };

    /**
     * Working copy shown by the score screen. It is rebuilt from the stored table on every entry,
     * so these starting values are overwritten before they are shown.
     */
    private static byte[][] hiInitials = {
        {(byte) 'X', (byte) 'X', (byte) 'X'},
        {(byte) 'X', (byte) 'X', (byte) 'X'},
        {(byte) 'X', (byte) 'X', (byte) 'X'},
        {(byte) 'X', (byte) 'X', (byte) 'X'},
        {(byte) 'X', (byte) 'X', (byte) 'X'}
    };
    private static int[] hiScores = {
        0, 0, 0, 0, 0
    };
}
