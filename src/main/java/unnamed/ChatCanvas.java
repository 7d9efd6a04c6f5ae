/*
 * An abstract chat screen that draws a status line, an unread icon and a scrolling message log,
 * and routes every command from itself and from the shared input box, quick text list, smiley
 * list, save form and dialog through commandAction. Outgoing text is sent on a background thread
 * and then echoed locally through addMessage, which wraps it into rows with wrapText and appends
 * them to the message log. computeLayout must run before wrapping or painting, because
 * contentWidth decides where rows break. The static input box and save form are shared by all chat
 * screens, so each show method first points their listener at the current canvas.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class ChatCanvas extends Canvas implements CommandListener,
		ItemStateListener {
	public boolean active = true;
	public int titleHeight;
	public ConversationList conversationList;
	public Contact contact;
	public MessageLog content;
	public MessageSession session;
	/**
	 * Set when a message arrives while this canvas is not shown; it makes buildPrompt start with
	 * "*>" until showChat or clearAlerting clears it.
	 */
	public boolean alerting = false;
	/**
	 * The layout fields below are written together by computeLayout under sizeLock.
	 */
	public int contentBottom;
	public int contentLeft; // = margin
	public int contentWidth; // = width-2*margin
	public int contentHeight;
	public int margin;
	public Font font;
	public int statusColor;
	/**
	 * Drawn at the top left by paint; addMessage rewrites it whenever a session exists.
	 */
	public String statusText;

	public static Command backCommand;
	public static Command composeCommand = new Command(UiStrings.compose, Command.SCREEN,
			1);
	public static Command sendCommand = new Command(UiStrings.send, Command.SCREEN, 1);
	public static Command quickTextCommand = new Command(UiStrings.quickText, Command.SCREEN, 2);
	public static Command smileyCommand = new Command(UiStrings.smileyOption, Command.SCREEN, 3);
	public static Command alertMeCommand = new Command(UiStrings.alertMe, Command.SCREEN, 3);
	public static Command nudgeCommand = new Command(UiStrings.sendNudge, Command.SCREEN, 4);
	public static Command captureCommand = new Command(UiStrings.captureImage, Command.SCREEN, 7);
	public static Command recordCommand = new Command(UiStrings.recordAudio, Command.SCREEN, 9);
	public static Command spareCommand = new Command(UiStrings.spareOption, Command.SCREEN, 5);
	public static Command saveChatCommand = new Command(UiStrings.saveChat, Command.SCREEN, 12);
	public static Command historyCommand = new Command(UiStrings.chatHistory, Command.SCREEN, 13);
	public static Command aboutCommand = new Command(UiStrings.about, Command.SCREEN, 14);
	public static Command inviteCommand = new Command(UiStrings.invite, Command.SCREEN, 2);

	public static TextBox inputBox;

	public static Form saveChatForm;
	public static TextField linesField;

	static {
		// These statics are built once and shared; the canvas that last shows a screen receives
		// its commands.
		backCommand = new Command(UiStrings.back, Command.BACK, 20);
		inputBox = new TextBox(UiStrings.typeMessage, "", 1600, TextField.ANY);
		inputBox.addCommand(sendCommand);
		inputBox.addCommand(quickTextCommand);
		inputBox.addCommand(smileyCommand);
		inputBox.addCommand(backCommand);
		saveChatForm = new Form(UiStrings.saveChat);
		// Numeric field holding the number of lines to save, defaulting to 50; saveChat restores
		// 50 if it cannot be parsed.
		linesField = new TextField(UiStrings.linesToSave, "50", 10, TextField.NUMERIC);
		saveChatForm.append(linesField);
		saveChatForm.addCommand(saveChatCommand);
		saveChatForm.addCommand(backCommand);
	}

	/**
	 * Starts at construction time, so a nudge is refused for the first 20 seconds after the chat
	 * opens.
	 */
	private long lastNudgeTime = System.currentTimeMillis();
	public String chatId;
	public ZalvoRiaMidlet midlet;
	public Object sizeLock = new Object();

	public ChatCanvas(ConversationList conversationList, MessageSession session,
			Contact contact, MessageLog content) {
		this.conversationList = conversationList;
		if (conversationList != null) {
			// midlet stays null without a conversation list, yet several commands use it.
			this.midlet = conversationList.midlet;
		}
		this.session = session;
		this.contact = contact;
		this.content = content;
		this.alerting = false;
		addCommand(composeCommand);
		addCommand(inviteCommand);
		addCommand(alertMeCommand);
		addCommand(nudgeCommand);
		if (Flags.captureEnabled) {
			addCommand(captureCommand);
		}
		if (Flags.recordEnabled) {
			addCommand(recordCommand);
		}
		addCommand(saveChatCommand);
		addCommand(historyCommand);
		addCommand(backCommand);
		addCommand(aboutCommand);
		setCommandListener(this);
		active = true;
		statusText = "";
		statusColor = 0xFF0000;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Computed here so that messages added before the first resize are wrapped to the real
		// width.
		computeLayout();
		// Used as the key when saveChat stores this conversation.
		chatId = SystemUtils.newTransactionId();
	}

	/**
	 * Paints in two stages: the full screen gets a white background, the status text and the
	 * unread icon; then the clip narrows to the content area below the title, and the message log
	 * paints itself upward from contentBottom.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(statusColor);
		g.setFont(font);
		g.drawString(statusText, margin, margin, Graphics.LEFT
				| Graphics.TOP);
		if (isShown() && this.conversationList != null
				&& this.conversationList.isTickerVisible()) {
			Image icon = this.conversationList.unreadIcon;
			if (icon != null) {
				// The x position is width minus margin minus the icon's height minus 2, so the
				// icon sits against the right margin.
				g.drawImage(icon, getWidth() - margin - icon.getHeight()
						- 2, margin, Graphics.LEFT
						| Graphics.TOP);
			}
		}
		g.setClip(margin, margin + titleHeight, contentWidth, contentHeight);
		if (this.content != null) {
			this.content.paint(contentBottom, contentLeft, g, contentHeight);
		}
	}

	/**
	 * Builds the title prompt: "*>" while an unseen message is pending, else " >", then the participant
	 * count only when it is above 1, e.g. "*>(3) " followed by the contact name or the participants
	 * of a group chat.
	 */
	public final String buildPrompt() {
		String prompt = " >";
		boolean changed = this.alerting;
		if (changed) {
			prompt = "*>";
		}
		if (this.session != null) {
			int participantCount = this.session.participantCount;
			if (participantCount > 1) {
				prompt = prompt + "(" + participantCount + ") ";
			}
		}
		if (!this.groupMode) {
			prompt = prompt + this.contact.name;
		} else {
			prompt = prompt + "(" + this.session.listParticipants() + ")";
		}
		return prompt;
	}

	/**
	 * A null contact keeps the current one and switches the prompt to the group chat participants
	 * instead.
	 */
	public final void setContact(Contact contact) {
		if (contact != null) {
			this.contact = contact;
		} else {
			this.groupMode = true;
		}
	}

	public void goBack() {
		if (this.conversationList != null) {
			this.conversationList.show();
		}
	}

	public final void startInvite() {
		conversationList.startPicker(this);
	}

	public boolean groupMode = false;

	/**
	 * Branches first on which screen raised the command and then on the command itself; commands
	 * from sources that match no branch are ignored.
	 */
	public void commandAction(Command cmd, Displayable source) {
		if (source == this) {
			if (cmd == backCommand) {
				goBack();
				return;
			} else if (cmd == composeCommand) {
				clearInput();
				return;
			} else if (cmd == inviteCommand) {
				startInvite();
				return;
			} else if (cmd == alertMeCommand) {
				midlet.toggleAlertMe();
				return;
			} else if (cmd == nudgeCommand) {
				sendNudge();
				return;
			} else if (cmd == saveChatCommand) {
				saveChatForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(saveChatForm);
				return;
			} else if (cmd == historyCommand) {
				ZalvoRiaMidlet.historyView.showFrom(this);
				return;
			} else if (cmd == aboutCommand) {
				midlet.showDialog(UiStrings.about,
								ZalvoRiaMidlet.aboutText, this);
				return;
			}
		} else if (source == saveChatForm) {
			if (cmd == saveChatCommand) {
				startSaveChat();
			}
			// Both saving and backing out return to the chat; the save runs on its own thread, so
			// the form closes at once.
			showChat();
			return;
		}
		if (source == inputBox) {
			if (cmd == quickTextCommand) {
				showQuickTextList();
				return;
			} else if (cmd == smileyCommand) {
				showSmileyList();
				return;
			} else if (cmd == backCommand) {
				showChat();
				return;
			}
			// Any other input box command, in practice Send, submits the typed text.
			submitInput();
			return;
		} else if (source == TextThemeList.themeList || source == Smileys.smileyList) {
			if (cmd == List.SELECT_COMMAND || cmd == TextThemeList.selectCommand || 
					cmd == Smileys.selectCommand) {
				insertSelection(source);
			} else if (cmd == TextThemeList.addCommand) {
				TextThemeList.showAddDialog();
				return;
			}
			// Runs after an insert as well, so a selection returns to the input box unless the remove
			// command was used.
			if (cmd == TextThemeList.deleteCommand) {
				confirmRemoveQuickText();
			} else {
				showInput();
			}
			return;
		} else if (source == midlet.dialogForm) {
			if (midlet.dialogForm.getTitle().equals(UiStrings.about)) {
				if (cmd == midlet.confirmCommand) {
					conversationList.controller.showMainMenu();
				} else {
					showChat();
				}
				return;
			}
			// The only other dialog is the confirmation opened by confirmRemoveQuickText.
			if (cmd == midlet.confirmCommand) {
				TextThemeList.deleteTheme();
			} else {
				showQuickTextList();
			}
			return;
		}
	}

	/**
	 * Saving runs off the event thread so the UI returns to the chat without waiting.
	 */
	public final void startSaveChat() {
		Thread run = new Thread() {
			private final ChatCanvas canvas = ChatCanvas.this;

			public final void run() {
				canvas.saveChat();
			}
		};
		run.start();
	}

	/**
	 * Takes the requested line count from linesField, fetches that many recent lines from the log
	 * and stores them under chatId, with the contact name passed for both name arguments.
	 */
	public final void saveChat() {
		String size = linesField.getString();
		int limit = 0;
		try {
			limit = Integer.parseInt(size);
		} catch (Exception e) {
			// keep default.
			limit = 50;
			linesField.setString("50");
		}
		Vector lines = this.content.recent(limit);
		ZalvoRiaMidlet.historyView.saveChat(chatId, this.contact.name,
				this.contact.name, lines);
	}

	public final void showQuickTextList() {
		TextThemeList.themeList.setCommandListener(this);
		Display.getDisplay(this.conversationList.midlet).setCurrent(
				TextThemeList.themeList);
	}

	public final void showSmileyList() {
		Smileys.smileyList.setCommandListener(this);
		Display.getDisplay(this.conversationList.midlet).setCurrent(
				Smileys.smileyList);
	}

	/**
	 * Clearing alerting drops the "*" from the prompt; repainting both before and after setCurrent
	 * keeps the shown frame up to date, and addItem then refreshes this chat's entry in the
	 * conversation list.
	 */
	public final void showChat() {
		this.active = false;
		this.alerting = false;
		refresh();
		Display.getDisplay(ZalvoRiaMidlet.instance).setCurrent(this);
		refresh();
		if (this.conversationList != null) {
			this.conversationList.addItem(this);
		}
	}

	public final void clearAlerting() {
		this.alerting = false;
	}

	/**
	 * Marks the chat as alerting when it is not on screen, wraps the prefixed message into rows,
	 * appends them to the log, updates the status text from the session, then notifies the log and
	 * repaints.
	 */
	public void addMessage(String contactId, String contactName, String body) {
		if (!isShown())
			alerting = true;
		// "(8)" is the text sendNudge sends, so a nudge, incoming or outgoing, shows as the buzz
		// label.
		if (body.trim().equals("(8)"))
			body = UiStrings.buzz;
		String name = "";
		if (contactName != null && contactName.length() > 0)
			name = TextUtil.truncate(contactName, 12) + "> ";
		InlineLayout incomingLayout[] = this.wrapText(name, body);
		// wrapText returns null when it produces no rows, which counts as zero rows here.
		int incomingRows = (incomingLayout == null) ? 0 : incomingLayout.length;
		if (incomingRows > 0) {
			for (int component = 0; component < incomingRows; component++) {
				this.content.addLine(incomingLayout[component]);
			}
		}
		if (this.session != null) {
			this.statusText = UiStrings.chatWith;
			int participantCount = this.session.participantCount;
			// Shows the contact name while the chat has at most one participant; otherwise shows
			// the participant count with the persons suffix.
			if (participantCount == 0 || (participantCount == 1 && session.isOneToOne())) {
				statusText = statusText
						+ TextUtil.truncate(contact.name, 20);
			} else {
				statusText += participantCount + UiStrings.personsSuffix;
			}
		}
		this.content.notifyChanged();
		refresh();

		if (this.conversationList != null) {
			this.conversationList.addItem(this);
		}
		refresh();
	}

	public final void showInput() {
		inputBox.setCommandListener(this);
		Display.getDisplay(this.conversationList.midlet).setCurrent(inputBox);
	}

	public final void clearInput() {
		inputBox.setString("");
		showInput();
	}

	public final void sizeChanged(int width, int height) {
		computeLayout();
		refresh();
	}

	/**
	 * Derives the content area from the canvas size. For example, on a 240x320 screen with margin
	 * 6: contentBottom 314, contentWidth 228, contentHeight 308; with a 14-pixel font and a
	 * 16-pixel icon, titleHeight becomes 16+2=18 and contentHeight ends at 290.
	 */
	public final void computeLayout() {
		synchronized (sizeLock) {
			this.margin = 6;
			this.contentBottom = getHeight() - this.margin;
			this.contentLeft = this.margin;
			this.contentWidth = getWidth() - 2 * this.margin;
			this.contentHeight = getHeight() - 2 * this.margin;
			if (this.conversationList != null) {
				if (font.getHeight() > this.conversationList.unreadIcon.getHeight()) {
					titleHeight = font.getHeight();
				} else {
					titleHeight = this.conversationList.unreadIcon.getHeight();
				}
			}
			titleHeight += 2;
			contentHeight -= titleHeight;
		}
	}

	/**
	 * Moves the log selection one row down, clamped to the last row; a log with 0 or 1 rows is
	 * left alone.
	 */
	public final void scrollDown() {
		if (this.content.listSize() <= 1)
			return;
		int selectedIndex = this.content.selectedIndex + 1;
		if (selectedIndex >= this.content.listSize())
			selectedIndex = this.content.listSize() - 1;
		this.content.select(selectedIndex);
	}

	/**
	 * Moves the selection one row up, clamped at row 0; with 0 or 1 rows nothing happens.
	 */
	public final void scrollUp() {
		if (this.content.listSize() <= 1)
			return;
		int selectedIndex = this.content.selectedIndex - 1;
		if (selectedIndex < 0)
			selectedIndex = 0;
		this.content.select(selectedIndex);
	}

	public final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// key code 21 leaves the chat for the connection's screen
		if (keyCode == 21) {
			Display.getDisplay(midlet).setCurrent(
					midlet.contactListScreen.contactList);
			refresh();
			return;
		}
		// Fire and key 5 open a cleared input box; every other key goes through handleKey, which
		// scrolls on up or down and opens the input box otherwise.
		if (action != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			handleKey(keyCode);
			return;
		}
		clearInput();
	}

	/**
	 * Held keys repeat through handleKey, so holding up or down keeps scrolling.
	 */
	public final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	public final void handleKey(int keyCode) {
		int keyNum = getGameAction(keyCode);
		if (keyNum == UP) {
			scrollUp();
		} else if (keyNum == DOWN) {
			scrollDown();
		} else {
			clearInput();
		}
		refresh();
	}

	/**
	 * Inserts the chosen quick text, or a smiley code padded with one space on each side, at the
	 * input box caret and returns to the input box; an empty or null choice leaves the current
	 * screen showing.
	 */
	public final void insertSelection(Displayable source) {
		String ins = "";
		if (source == TextThemeList.themeList) {
			ins = TextThemeList.getSelectedText();
		} else if (source == Smileys.smileyList) {
			ins = " " + Smileys.getSelectedCode() + " ";
		}
		if (ins != null && ins.length() > 0) {

			String input = inputBox.getString();
			try {
				// If reading the caret or inserting throws IllegalArgumentException or
				// NullPointerException, the input box is still shown.
				int caret = inputBox.getCaretPosition();
				if (ins != null && ins.length() > 0) {
					inputBox.insert(ins, caret);
				}
			} catch (IllegalArgumentException e) {

			} catch (NullPointerException e) {

			}
			showInput();
		}
	}

	// Splits the sender name and the message body into rows that fit the
	// content width; smiley codes in the body become inline images.
	public final InlineLayout[] wrapText(String name, String body) {
		String nameLine = null;
		int startIndex = 0;
		// endIndex holds the last space seen in the current row, or -1 when there is none;
		// startIndex is where the current row begins.
		int endIndex = -1;

		int nameWidth = 0;
		Vector rows = new Vector();

		Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		try {
			for (int i = 0; i < name.length(); i++) {
				char ch = name.charAt(i);
				if (ch == ' ')
					endIndex = i;
				// Rows fill greedily, one character width at a time, until the next character
				// would pass contentWidth.
				if (textFont.charWidth(ch) + nameWidth <= contentWidth) {
					nameWidth += textFont.charWidth(ch);
					continue;
				}
				nameWidth = textFont.charWidth(ch);
				// With a space in the row, the row ends before that space and scanning resumes
				// just after it, while the next row's text begins at the space itself.
				if (endIndex >= 0) {
					nameLine = name.substring(startIndex, endIndex);
					i = endIndex;
					startIndex = endIndex;
					endIndex = -1;
				} else {
					// With no space, the row is cut just before the overflowing character, which
					// starts the next row.
					nameLine = name.substring(startIndex, i);
					endIndex = -1;
					startIndex = i;
				}
				rows.addElement(nameLine);
			}
		} catch (IndexOutOfBoundsException e) {
		} catch (NullPointerException n) {
		}
		// The rest of the name after the last break is kept to open the first message row, e.g. a
		// short "Bob> " makes no name rows and simply prefixes the body.
		if (startIndex >= 0 && startIndex < name.length())
			nameLine = name.substring(startIndex);
		InlineLayout[] nameLayouts = new InlineLayout[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			InlineLayout nameLayout = new InlineLayout();
			String row = (String) rows.elementAt(i);
			nameLayout.addElement(new TextItem(row, textFont, 0));
			nameLayouts[i] = nameLayout;
		}
		rows.removeAllElements();
		InlineLayout messageLine = new InlineLayout();
		int currentWidth = nameWidth;
		if (currentWidth > 0) {
			messageLine.addElement(new TextItem(nameLine, textFont, 0));
		}

		startIndex = 0;
		endIndex = -1;

		StringBuffer sb = new StringBuffer();
		try {
			for (int i = 0; i < body.length(); i++) {
				char ch = body.charAt(i);
				// Characters that can start a smiley are held in sb rather than measured, until a
				// code is matched or rejected.
				if (sb.length() == 0) {
					if (Smileys.isSmileyStart(ch)) {
						sb.append(ch);
						continue;
					}
				} else {
					sb.append(ch);
					// The code table is checked only when two or three characters are buffered.
					if (sb.length() != 2 && sb.length() != 3) {
						continue;
					}
					String code = Smileys.findCode(sb.toString());
					if (code != null) {
						Image smiley = Smileys.getImage(code);
						if (smiley != null) {
							// i - sb.length() + 1 is the index where the code starts; for "hi :)"
							// the match ends at i=4 with length 2, so the text before is
							// substring(0,3) = "hi ".
							String textBefore = body.substring(
									startIndex, i - sb.length() + 1);
							if (textBefore != null && textBefore.length() > 0) {
								messageLine.addElement(new TextItem(
										textBefore, textFont, 0));
								currentWidth = messageLine.totalWidth;
							}
							// A smiley that would overflow the row closes it and starts a new row.
							if (currentWidth + smiley.getWidth() <= contentWidth)
								currentWidth += smiley.getWidth();
							else {
								rows.addElement(messageLine);
								messageLine = new InlineLayout();
							}
							messageLine.addElement(smiley);
							currentWidth = messageLine.totalWidth;
							startIndex = i + 1;
							endIndex = -1;
							sb = new StringBuffer();
							continue;
						}
					} else {
						// With two characters and no match, buffering continues; with three and no
						// match, i steps back to the start character, which is measured as plain
						// text, and the two after it are scanned again.
						if (sb.length() != 3) {
							continue;
						}
						// no smiley matched: measure the start character as plain text
						i -= 2;
						ch = body.charAt(i);
						sb = new StringBuffer();
					}
				}
				if (ch == ' ')
					endIndex = i;
				if (textFont.charWidth(ch) + currentWidth <= contentWidth) {
					currentWidth += textFont.charWidth(ch);
					continue;
				}
				if (endIndex >= 0) {
					String firstPart = body.substring(startIndex, endIndex);
					i = endIndex;
					startIndex = endIndex;
					endIndex = -1;
					messageLine.addElement(new TextItem(firstPart,
							textFont, 0));
				} else {
					String s = body.substring(startIndex, i);
					endIndex = -1;
					startIndex = i;
					messageLine.addElement(new TextItem(s, textFont, 0));
				}
				rows.addElement(messageLine);
				messageLine = new InlineLayout();
				// The new row already holds the overflowing character's width.
				currentWidth = textFont.charWidth(ch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Leftover text after the last break becomes the final row; when the body was fully
		// consumed, for example when it ends with a smiley, the open row is added as it is.
		if (startIndex < body.length()) {
			if (currentWidth > 0 && startIndex >= 0 && startIndex < body.length()) {
				String lastBodySegment = body.substring(startIndex);
				if (lastBodySegment != null && lastBodySegment.length() > 0) {
					messageLine.addElement(new TextItem(lastBodySegment,
							textFont, 0));
					rows.addElement(messageLine);
				}
			}
		} else {
			rows.addElement(messageLine);
		}
		// Name rows come first, then the body rows; with none of either the method returns null.
		int totalRows = nameLayouts.length + rows.size();
		if (totalRows <= 0)
			return null;
		InlineLayout[] layouts = new InlineLayout[totalRows];
		for (int c = 0; c < nameLayouts.length; c++)
			layouts[c] = nameLayouts[c];
		for (int c = 0; c < rows.size(); c++)
			layouts[nameLayouts.length + c] = (InlineLayout) rows
					.elementAt(c);
		return layouts;
	}

	public final void refresh() {
		repaint();
	}

	public final void itemStateChanged(Item item) {
	}


	/**
	 * A non-empty list asks for confirmation, and commandAction handles the answer; an empty list
	 * shows an error alert that returns to the list.
	 */
	public final void confirmRemoveQuickText() {
		if (TextThemeList.themeList.size() > 0) {
			midlet.showDialog(UiStrings.remove, UiStrings.removeQuickTextConfirm, this);
		} else {
			ZalvoRiaMidlet.alertManager
					.showWithBackButton(UiStrings.info, UiStrings.listEmpty,
							AlertType.ERROR, midlet,
							TextThemeList.themeList);
		}
	}

	public static void sendFromThread(final ChatCanvas canvas, final String text) {
		canvas.sendText(text);
	}

	/**
	 * Sending runs on a new thread so that session I/O does not block the UI.
	 */
	private void sendAsync(final String text) {
		Thread send = new Thread() {
			private final ChatCanvas canvas = ChatCanvas.this;

			public final void run() {
				sendFromThread(canvas, text);
			}
		};
		send.start();
	}

	/**
	 * The text is trimmed and blank text is ignored; if the session refuses it, the session-closed
	 * notice is shown instead of the message, otherwise tickDisconnect is called.
	 */
	private void sendText(String text) {
		if (text != null)
			text = text.trim();
		if (text != null && text.length() > 0) {
			if (!session.sendText(text)) {
				text = UiStrings.chatSessionClosed;
			} else {
				this.conversationList.tickDisconnect();
			}
			showMessage(text);
		}
	}

	/**
	 * Echoes a line locally under the user's own login and display name.
	 */
	private void showMessage(String body) {
		addMessage(conversationList.controller.getLoginName(),
				conversationList.controller.getDisplayName(), body);
	}

	/**
	 * Starts the background send and returns to the chat at once; the input box keeps its text
	 * until compose clears it.
	 */
	public final void submitInput() {
		String input = inputBox.getString();
		sendAsync(input);
		showChat();
	}

	/**
	 * Allows one nudge per 20000 ms. For example, with the last nudge at t=0, a try at t=15s only
	 * shows the wait notice, while one at t=25s is sent and moves the next allowed time to t=45s.
	 */
	public final void sendNudge() {
		long elapsed = System.currentTimeMillis();
		if (elapsed - lastNudgeTime > 20000L) {
			lastNudgeTime = elapsed;
			sendAsync("(8)");
		} else {
			showMessage(UiStrings.pleaseWait);
		}
	}
}
