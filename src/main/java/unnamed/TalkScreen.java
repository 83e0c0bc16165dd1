/*
 * Runs a scripted dialogue box as a state machine that types text, waits for a key when the box is
 * full, scrolls up one line, shows a choice menu and finishes. update advances the current state
 * each frame. drawText, called from paint, is what detects a full box or the end of the text and
 * switches to waiting, choosing or finished, so paint must run between updates for the dialogue to
 * move on. Control characters in the text insert string, number or role values from a Config2
 * store and change the color. When the dialogue ends it resets its counters, hides itself,
 * releases Engine.dialogBusy and reports nextId and the chosen index to the EventCallback.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * AVG 对话 UI：支持自动打字、人物头像、选择菜单与自定义动画。
 * <p>
 * 描述：脚本控制符切换颜色/插入变量，自己维护打字机、等待按键、滚屏和 {@link Menu} 选择。
 * </p>
 */
public final class TalkScreen {
	public void setOverlaySprite(Sprite2 overlaySprite) {
		this.overlaySprite = overlaySprite;
	}

	
	public void setBackground(GameImage backgroundImage) {
		// The new background is ignored while GameMenuCanvas.checkKey2Match() is true.
		if (GameMenuCanvas.checkKey2Match()) {
			return;
		}
		this.backgroundImage = backgroundImage;
	}
		
		public void setSceneHandler(EventCallback sceneHandler) {
			this.sceneHandler = sceneHandler;
		}
	public void setNextId(int id) {
		this.nextId = id;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * selectMenu is created in loadConfig, so this method and setBoxPosition need loadConfig
	 * first. Adding a choice makes the end of the text open the menu instead of finishing.
	 */
	public void addChoice(String choiceMsg) {
		selectMenu.parseItems(choiceMsg);
		showSelect = true;
	}

	public void setBoxPosition(int position) {
		// 1 selects the upper anchor, 2 the middle one, and any other value the lower one; the
		// menu origin moves with the box.
		switch (position) {
		case 1:
			boxX = upX;
			boxY = upY;
			break;
		case 2:
			boxX = middleX;
			boxY = middleY;
			break;
		default:
			boxX = downX;
			boxY = downY;
			break;
		}
		selectMenu.setOrigin(selectX + boxX, selectY + boxY);
	}

	/**
	 * 从配置文件中读取整套 UI（坐标、颜色、打字速度、等待动画等）。
	 */
	public void loadConfig(String configPath)/* 载入各种对话的配置信息 */
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String[] paths = new String[1];
		paths[0] = configPath;
		byte[][] configData = new byte[1][];
		// If loading fails, configData keeps a null entry, and that entry is passed on to
		// IniConfig.
		byte[][] data = ResourceArchive.loadAll(paths);
		if (data != null) {
			configData = data;
		}

		IniConfig config = new IniConfig(configPath, configData[0]);
		try
		{
			setFullScreen(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		upX = config.getInt("UP_X", 0);
		upY = config.getInt("UP_Y", 0);
		middleX = config.getInt("MIDDLE_X", 0);
		middleY = config.getInt("MIDDLE_Y", 0);
		downX = config.getInt("DOWN_X", 0);
		downY = config.getInt("DOWN_Y", 0);
		wordsColor = config.getInt("WORDS_COLOR", 0);
		setTextColor(wordsColor);
		textBeginX = config.getInt("WORDS_BEGIN_X", 0);
		textBeginY = config.getInt("WORDS_BEGIN_Y", 0);
        scrollBaseY = textBeginY;
        scrollStartY = textBeginY;

        // Every character advances by the width of one wide CJK glyph, so layout works in fixed
        // columns.
        charWidth = font.stringWidth("字");
        lineHeight = font.getHeight();
        maxLineWidth = config.getInt("WORDS_SHOW_MAX_LENGTH", 0);
        maxLines = config.getInt("WORDS_SHOW_MAX_LINE", 0);
        boxWidth = GameCanvas.getScreenWidth();
        // The box height is maxLines lines plus the text's top offset above and below. Example:
        // lineHeight 14, maxLines 3 and WORDS_BEGIN_Y 8 give 58.
        boxHeight = lineHeight * maxLines + scrollBaseY * 2;

        // The lower position is pulled up so the whole box fits on screen; with a 320-pixel screen
        // and a height of 58, downY is at most 262.
        if (GameCanvas.getScreenHeight() - boxHeight < downY) 
        {
            downY = GameCanvas.getScreenHeight() - boxHeight;
        }
        // Both speeds are in hundredths per update and default to 100. They are static, so every
        // TalkScreen shares them.
        xSpeed = config.getInt("X_SPEED", 100);
        ySpeed = config.getInt("Y_SPEED", 100);
        String[] sprites = new String[2];
        sprites[0] = config.getString("WAIT_SPRITE", "");
        sprites[1] = config.getString("WAIT_PNG", "");
        String spritePath = sprites[0];
        String imagePath = sprites[1];
        byte[][] spriteData = new byte[2][];
        // Loads the WAIT_SPRITE and WAIT_PNG resources together; if loading fails, both entries
        // stay null.
        byte[][] bs = ResourceArchive.loadAll(sprites);
        if (bs != null) {
            spriteData = bs;
        }
        loadWaitSprite(spritePath, imagePath, spriteData[0], spriteData[1]);
        waitX = config.getInt("WAIT_BEGIN_X", 0);
        waitY = config.getInt("WAIT_BEGIN_Y", 0);

        selectX = config.getInt("SELECT_BEGIN_X", 0);
        selectY = config.getInt("SELECT_BEGIN_Y", 0);

        selectMenu = new Menu();
        selectMenu.setSpacing(config.getInt("SELECT_WIDTH", 0));
        selectMenu.setRowHeight(config.getInt("SELECT_HEIGHT", 0));
        selectMenu.setColor(0xFF4A3216);
        selectMenu.setSkin(Engine.choiceBorder);

        portraitX = config.getInt("PROTRAIT_X", 0);
        portraitY = config.getInt("PROTRAIT_Y", 0);
	}

    public void loadWaitSprite(String spritePath, String maskPath, byte[] data, byte[] image) {
        waitAnimation = new Sprite2(spritePath, maskPath, data, image);
    }

    public void setVariableStore(Config2 varies) {
        this.variableStore = varies;
    }

	public void setText(String text)/* 设置要显示的台词 */
	{
		this.text = text;
		textChars = text.toCharArray();
	}

    public void setFullScreen(boolean full) {
        fullScreen = full;
    }

    /**
     * 设置默认文字颜色。
     */
    public void setTextColor(int color) {
        textColor = color;
    }

	public void updateTyping()/* 更新文字显示 */
	{
		advanceText();
	}

	public void enterTyping()/* 进入文字显示状态 */
	{
		state = STATE_TYPING;
	}

    public void enterWait()/* 进入等待状态 */
    {
        state = STATE_WAITING;
    }

	public void updateWait()/* 更新等待状态动画 */
	{

		if (GameCanvas.hasLastPressed())// 如果有按键按下
		{
			enterScroll();
		}
        waitAnimation.update();
	}

    public void scrollUp()/* 遮屏显示台词 */
    {
        // scrollProgress keeps growing, so the step in pixels (scrollProgress / 100) gets larger
        // each update. Example with ySpeed 100: no move at 100, then moves of 2, 3 and 4 pixels
        // until textBeginY reaches scrollTarget, which resets the progress and resumes typing.
        scrollProgress += ySpeed;

        if (scrollProgress > 100) {
            if (textBeginY > scrollTarget) {
                textBeginY = Math.max(scrollTarget, textBeginY - scrollProgress / 100);
            } else {
                scrollProgress = 0;
                enterTyping();
            }
        }
    }

	public void enterScroll()// 进入遮屏状态
	{
		state = STATE_SCROLLING;
		scrollProgress = 0;
		// The target is one line above the current top, so each scroll moves the text up by
		// exactly one lineHeight.
		scrollTarget = textBeginY - lineHeight;
	}

	public void enterSelect()/* 进入选择状态 */
	{
		state = STATE_CHOOSING;
		selectMenu.attach();
	}

	public void enterEnd()
	{
            showSelect = false;
            state = STATE_FINISHED;
	}

	public void update()/* 更新各种显示文字 */
	{
		if (hidden) {
			return;
		}

		// Only the typing, waiting, scrolling, finished and choosing states do work; the initial
		// state 0 does nothing until enterTyping is called.
		switch (state) {
		case STATE_TYPING:
			updateTyping();
			break;

		case STATE_WAITING:
			updateWait();
			break;

		case STATE_SCROLLING:
			scrollUp();
			break;

		case STATE_FINISHED:
			updateEnd();
			break;

		case STATE_CHOOSING:
			updateSelect();
			break;
		}

		if (cursorVisible) {
			cursorIcon.refresh();
		}
	}

	public void updateEnd()/* 全部文字显示完后等待按键结束对话 */
	{
		// Resets everything that typing and drawText rely on (the typing counter, the scroll
		// offset and the deepest line reached) so that a new text can be shown. It then hides
		// itself, so setHidden(false) is needed before it updates or paints again.
		if (GameCanvas.hasLastPressed()) {
			typeTimer = 0;
			visibleCharCount = 0;
			selectMenu.clearItems();
			lineNumber = 0;
			showSelect = false;
			cursorVisible = false;
			hidden = true;
            Engine.dialogBusy = false;
			textBeginY = scrollStartY;
			maxLineReached = 0;
            // Choice index 0 is reported on this path.
            sceneHandler.handle(nextId, 0, 1, 0,null, null);
		}
	}

	public void updateSelect()/* 显示选择菜单并更新操作 */
	{

		// The handler gets the menu's selected index once isActive returns true. After that the
		// box is hidden, so this does not run again.
		if (selectMenu.isActive())// 如果选项菜单被激活则为真
		{
			typeTimer = 0;
			visibleCharCount = 0;
			selectMenu.clearItems();
			lineNumber = 0;
			showSelect = false;
			cursorVisible = false;
			hidden = true;
			textBeginY = scrollStartY;
			maxLineReached = 0;
            Engine.dialogBusy = false;
			if (music != null) {
				music.clearBuffers();
			}
            sceneHandler.handle(nextId, selectMenu.getSelected(), 1, 0,null, null);
		}
	}

	public void advanceText() {
		// An xSpeed of 100 reveals one character per update and 50 reveals one every two updates.
		// visibleCharCount counts raw text chars, control markup included.
		typeTimer += xSpeed;
		visibleCharCount = Math.min(typeTimer / 100, textChars.length);
	}

	public void paint(Canvas g) {
		if (hidden) {
			return;
		}

        // The background image is anchored by its bottom-left corner at the portrait point, with
        // the clip reset.
        if (backgroundImage != null) {
            g.resetClip();
            g.drawImage(backgroundImage, portraitX + boxX, portraitY + boxY, Graphics.LEFT | Graphics.BOTTOM);
        }

		// loadConfig sets fullScreen to true, so drawBackground is used only if
		// setFullScreen(false) is called later.
		if (fullScreen) {
			g.setClip(boxX, boxY, boxWidth, boxHeight);
            g.drawImage(Engine.dialogImage, boxX + (boxWidth / 2), boxY + (boxHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
			Engine.menuBorderCopy.drawInState(g, boxX, boxY, boxWidth, boxHeight, 0);
		} else {
			drawBackground(g);
		}
		// The menu is drawn with the clip reset, before the text clip is set.
		if (state == STATE_CHOOSING) {
            g.resetClip();
			selectMenu.paint(g);
		}
		// setClip followed by clipRect narrows drawing to exactly maxLines text lines starting at
		// scrollBaseY, which hides lines scrolled above the top and lines not yet scrolled in.
		g.setClip(boxX, boxY + scrollBaseY, boxWidth, boxHeight - 2);
		g.clipRect(boxX, boxY + scrollBaseY, boxWidth, lineHeight * maxLines);
		drawText(g);
		if (state == STATE_WAITING) {
			waitAnimation.draw(g, waitX + boxX, waitY + boxY);
		}
        // The overlay animation is advanced here in paint, once per frame drawn.
        if (overlaySprite != null) {
            g.resetClip();
            overlaySprite.update();
            overlaySprite.draw(g, portraitX + boxX, portraitY + boxY);
        }

		if (cursorVisible) {
			cursorIcon.drawAt(g, portraitX + boxX, portraitY + boxY);
		}
	}

	public void drawText(Canvas g)/* 逐字绘制已显示的台词 */
	{

        g.setColor(textColor);

        // Layout is recomputed from the start of the text on every paint; lowering textBeginY in
        // scrollUp shifts all lines up together.
        drawX = textBeginX + boxX;
        drawY = textBeginY + boxY;
        columnIndex = 0;
        lineNumber = 0;

        for (int i = 0; i < visibleCharCount; i++) {
            // A '\5' code forces a line break: setting columnIndex to 100 makes the wrap check
            // below fire for any line up to 100 columns wide, unless the code falls at the start
            // of a line.
            if (textChars[i] == '\5') {
                if (columnIndex != 0) {
                    columnIndex = 100;
                    drawX = textBeginX + boxX;
                }
            } else if (textChars[i] == '\1') {
                // Variable codes run to the next ']' and read their index from two chars after the
                // code; a code with no ']' stops drawing for this frame.
                int junctionIndex = text.indexOf(']', i);

                if (junctionIndex == -1) {
                    return;
                }

                int varIdx = Integer.parseInt(text.substring(i + 2, junctionIndex).trim());
                String para = variableStore.stringAt(varIdx);
                char[] paraChars = para.toCharArray();
                int N = paraChars.length;

                for (int ni = 0; ni < N; ni++) {
                    // The expansion is shown one char for each raw text char typed past the code,
                    // so it stops when the typed count runs out. On its last char, i jumps to the
                    // ']' so the outer loop resumes after the code.
                    if (ni + i == visibleCharCount - 1) {
                        return;
                    } else if (ni == N - 1) {
                        i = junctionIndex;
                    }

                    g.drawChar(paraChars[ni], drawX, drawY, 0);
                    drawX += charWidth;
                    columnIndex++;

                    // This is the same wrap rule as for plain text: reaching a new line index at
                    // or beyond maxLines switches to waiting for a key.
                    if (columnIndex * charWidth >= maxLineWidth) {
                        drawY += lineHeight;
                        columnIndex = 0;
                        drawX = textBeginX + boxX;
                        lineNumber++;
                        if (lineNumber > maxLineReached) {
                            if (lineNumber >= maxLines) {
                                enterWait();
                            }

                            maxLineReached = lineNumber;
                        }
                    }
                }
            } else if (textChars[i] == '\2') {
                int junctionIndex = text.indexOf(']', i);

                if (junctionIndex == -1) {
                    return;
                }

                int varIdx = Integer.parseInt(text.substring(i + 2, junctionIndex).trim());
                // Numbers are expanded through their decimal string; for example, 42 gives two
                // chars.
                int para = variableStore.intAt(varIdx);
                char[] paraChars = (para + "").toCharArray();
                int N = paraChars.length;

                for (int ni = 0; ni < N; ni++) {
                    if (ni + i == visibleCharCount - 1) {
                        return;
                    } else if (ni == N - 1) {
                        i = junctionIndex;
                    }

                    g.drawChar(paraChars[ni], drawX, drawY, 0);
                    drawX += charWidth;
                    columnIndex++;

                    if (columnIndex * charWidth >= maxLineWidth) {
                        drawY += lineHeight;
                        columnIndex = 0;
                        drawX = textBeginX + boxX;
                        lineNumber++;
                        if (lineNumber > maxLineReached) {
                            if (lineNumber >= maxLines) {
                                enterWait();
                            }

                            maxLineReached = lineNumber;
                        }
                    }
                }
            } else if (textChars[i] == '\3') {
                int junctionIndex = text.indexOf(']', i);

                if (junctionIndex == -1) {
                    return;
                }


                int varIdx = Integer.parseInt(text.substring(i + 2, junctionIndex).trim());
                // Role names come from roleAt and follow the same expansion rules.
                String para = variableStore.roleAt(varIdx);
                char[] paraChars = para.toCharArray();
                int N = paraChars.length;

                for (int ni = 0; ni < N; ni++) {
                    if (ni + i == visibleCharCount - 1) {
                        return;
                    } else if (ni == N - 1) {
                        i = junctionIndex;
                    }

                    g.drawChar(paraChars[ni], drawX, drawY, 0);
                    drawX += charWidth;
                    columnIndex++;

                    if (columnIndex * charWidth >= maxLineWidth) {
                        drawY += lineHeight;
                        columnIndex = 0;
                        drawX = textBeginX + boxX;
                        lineNumber++;
                        if (lineNumber > maxLineReached) {
                            if (lineNumber >= maxLines) {
                                enterWait();
                            }

                            maxLineReached = lineNumber;
                        }
                    }
                }
            } else if (textChars[i] == '\4') {
                int junctionIndex = text.indexOf(']', i);

                if (junctionIndex == -1) {
                    return;
                }

                int varIdx = Integer.parseInt(text.substring(i + 2, junctionIndex).trim());
                // If the color code is the newest typed char, typeTimer jumps past the whole code
                // so the markup costs no typing time. Example: a ']' three chars after the code
                // adds 400, which is four characters.
                if (i == visibleCharCount - 1) {
                    typeTimer += (junctionIndex - i + 1) * 100;
                }

                i = junctionIndex;

                // Index -1 restores the default text color; any other index takes its color from
                // Config2.colorAt.
                if (varIdx == -1) {
                    g.setColor(textColor);
                } else {
                    g.setColor(Config2.colorAt(varIdx));
                }
            } else {
                g.drawChar(textChars[i], drawX, drawY, 0);

                drawX += charWidth;
                columnIndex++;
            }

            // Reaching the last char, possibly through a jump to a code's ']', ends typing: the
            // menu opens if a choice was added, and otherwise the finished state waits for a key.
            if (i == textChars.length - 1) {
                if (showSelect) {
                    enterSelect();
                } else {
                    enterEnd();
                }
            } else {
                // maxLineReached persists across paints, so waiting starts only the first time
                // each new line index past the box is reached. Later repaints recompute lineNumber
                // without triggering it again.
                if (columnIndex * charWidth >= maxLineWidth) {
                    drawY += lineHeight;
                    columnIndex = 0;
                    drawX = textBeginX + boxX;
                    lineNumber++;
                    if (lineNumber > maxLineReached) {
                        if (lineNumber >= maxLines) {
                            enterWait();
                        }

                        maxLineReached = lineNumber;
                    }
                }
            }
        }
	}

	/**
	 * 绘制对话窗口背景
	 */
	public void drawBackground(Canvas g) {
		// /默认区域颜色
		int rc = Canvas.rgb(24, 32, 80);
		// /默认边框颜色
		int rcs = Canvas.white;
		// Fills the box with a dark area color and outlines it; this is used only when fullScreen
		// is false.
		g.setColor(rc);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(rcs);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);
	}

	/**
	 * These state values are changed by drawText as well as by update.
	 */
	private static final int STATE_FINISHED = 4;
	private static final int STATE_SCROLLING = 3;
	private static final int STATE_WAITING = 2;
	private static final int STATE_CHOOSING = 5;
	private static final int STATE_TYPING = 1;
	
	// Rect区域的起点
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	
	private RefreshableSprite cursorIcon;

	// 是否显示光标动画
	private boolean cursorVisible;

	
	private int portraitX;
	private int portraitY;
	
	private SkinBorder music;

	private boolean fullScreen;

	private String text;

	private char[] textChars;

	/**
	 * Number of raw text chars typed so far, control markup included; drawText stops there.
	 */
	private int visibleCharCount;

	private int charWidth;

	private int lineHeight;

	/** 文字颜色 */
	private int wordsColor;
    /**
     * The current default color; wordsColor keeps the configured value.
     */
    private int textColor;
	/** 文字显示的X */
	private int textBeginX;
	/** 文字显示的Y */
	private int textBeginY;
	/**文字显示速度*/
	private static int xSpeed;
	/**遮屏速度*/
	private static int ySpeed;
	/**打字进度计时*/
	private int typeTimer;
	/** 文字显示的最大行宽 */
	private int maxLineWidth;
	/** 文字显示的最大行 */
	private int maxLines;

	/** 下次显示时的的X */
	private int drawX;
	/** 下次显示时的的Y */
	private int drawY;
	/**已显示的行数*/
	private int lineNumber;
	/**已达到最大行数*/
	private int maxLineReached;
	/**当前列*/
	private int columnIndex;

	private int upX;
	private int upY;
	private int middleX;
	private int middleY;
	private int downX;
	private int downY;
	
    /**
     * scrollBaseY is the configured text top within the box and stays fixed for clipping.
     * scrollStartY is the value textBeginY is restored to after each dialogue.
     */
    private int scrollBaseY;
    private int scrollStartY;
    /**
     * The textBeginY value at which the current scroll stops.
     */
    private int scrollTarget;

	private int waitX;
	private int waitY;
	private int selectX;
	private int selectY;

	private int state;
	private int scrollProgress;
	private GameImage backgroundImage;
    private Sprite2 overlaySprite;
	private Sprite2 waitAnimation;

	private Config2 variableStore;
	private Menu selectMenu;

	/**
	 * While true, update and paint do nothing; it is set after every dialogue ends.
	 */
	private boolean hidden;
	/**
	 * Set by addChoice; it decides whether the end of the text opens the menu.
	 */
	private boolean showSelect;

	private EventCallback sceneHandler;
	/**
	 * Passed to sceneHandler as the first argument when the dialogue ends.
	 */
	private int nextId;

}
