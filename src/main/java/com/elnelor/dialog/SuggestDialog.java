/*
 * A feedback dialog: the user types into a multi-line edit box and submits it to be stored with
 * the local database, then the dialog closes. The submit path also treats some first words as
 * maintenance commands that change stored settings or key data and then end the process. A
 * floating copy/paste button appears when the edit box is tapped; its caption decides whether a
 * tap copies the text out or pastes clipboard text in through a message to the handler. In safe
 * mode the edit box shows the start log instead, and submitting clears that log and exits.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsTimer;

public class SuggestDialog extends BaseDialog {
    public SuggestDialog(Context context, Resources resources, Handler h, CGRect rect) {
        super(context, resources, h, rect);
        // The design size follows the screen class: 640x853 for short screens, 640x1136 for tall
        // ones, and 640x960 otherwise.
        if (anUtils.isNotTallScreen())
            setDesignSize(640, 853);
        else
        if (anUtils.isTallScreen())
            setDesignSize(640, 1136);
        else
            setDesignSize(640, 960);
        setBackgroundImage("comback_1136.png");
        addImage("ch_suggest.png", frame.x, frame.y - 370, 320, 100);

        messageLabel = addLabel("", frame.x - 50, frame.y - 320, 200, 40);

        addImage("suggestedit.png", frame.x, frame.y - 50, 550, 450);
        // The edit sits on the same centre as the suggestedit.png frame but is 20 units smaller
        // each way, so it stays inside that frame; it types through the shared GlobalCache
        // keyboard.
        inputEdit = new fsEdit(makeRect(frame.x, frame.y - 50, 530, 430), context, "", GlobalCache.keyBoard);
        inputEdit.multiLine = true;
        inputEdit.onClick = editClickListener;
        addChild(inputEdit);

        // The onClick assignment below sets copyPasteListener as the handler a tap on this button
        // runs; the button stays hidden until editClickListener shows it.
        copyButton = createButton("复制",  550, frame.y - 300, 80, 50, "button_n.png", "button_p.png", submitListener);
        copyButton.textSize = smallTextSize;
        copyButton.visible = false;
        copyButton.onClick = copyPasteListener;

        createButton("返回", frame.x - 120, frame.y + 270, 210, 80, "button_n.png", "button_p.png", backListener);

        String strBtnTitle = "提交";
        // In safe mode the same submit button is relabelled, and submitListener then exits instead
        // of storing feedback.
        if (GlobalCache.startLog.safeMode)
            strBtnTitle = "退出安全模式";
        createButton(strBtnTitle, frame.x + 120, frame.y + 270, 210, 80, "button_n.png", "button_p.png", submitListener);

        if (anUtils.isNotTallScreen()) {
            addLabel("      感谢您对我们的支持，如果您有建议或意见可以给我们留言，", 30, frame.y + 320, 600, 180);
            addLabel("也可以联系QQ客服：123456789。", 30, frame.y + 350, 600, 180);
        }
        else {
            addLabel("      感谢您对我们的支持，如果您有建议或意见可以给", 30, frame.y + 320, 600, 180);
            addLabel("我们留言，也可以联系QQ客服：123456789。", 30, frame.y + 350, 600, 180);
        }

        // The shared keyboard starts hidden, disabled and in lower-case mode, and is added to this
        // dialog; editClickListener enables it once the edit box is tapped.
        GlobalCache.keyBoard.visible = false;
        GlobalCache.keyBoard.enabled = false;
        GlobalCache.keyBoard.refreshKeys(fsKeyBoard.MODE_LOWER);
        addChild(GlobalCache.keyBoard);

        // Safe mode fills the edit box with the start log in a small text size, so the log can be
        // read or copied out.
        if (GlobalCache.startLog.safeMode) {
            inputEdit.textSize = 10;
            inputEdit.setText(GlobalCache.startLog.readLog());
        }
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                closeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Submits the trimmed edit text; blank text does nothing, and any exception is printed and
     * swallowed.
     */
    View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Safe mode ignores the edit text entirely: the start log is cleared and the
                // process ends.
                if (GlobalCache.startLog.safeMode) {
                    GlobalCache.startLog.clear();
                    System.exit(0);
                    return;
                }

                String strSubmitText = inputEdit.getText().trim();
                if (!StrCls.isEmpty(strSubmitText)) {
                    // the first word may be a maintenance command; anything else is stored as feedback
                    String[] strArray = StrCls.split(strSubmitText, " ", 10);
                    String strPara0 = strArray[0];
                    if (StrCls.compare(strPara0, "exit") == 0) {
                        System.exit(0);
                        return;
                    }
                    else
                    if (StrCls.compare(strPara0, "set") == 0) {
                        // Only the exact pair "set hwp8" stores a value and exits; any other set
                        // argument falls through to being saved as feedback like plain text.
                        if (StrCls.compare(strArray[1], "hwp8") == 0) {
                            database.setSystemString("termctrl", strArray[1]);
                            System.exit(0);
                            return;
                        }
                    }
                    else
                    if (StrCls.compare(strPara0, "reset") == 0) {
                        // Clears the stored order, key, expiry time, counter and status together
                        // with the database data and records before ending the process.
                        keyData.saveOrder(10, 0, "");
                        keyData.clearKey();
                        keyData.setExpireTime("");
                        keyData.setCounter(0);

                        keyData.setStatus(0);
                        database.clearData();
                        database.clearRecords();
                        System.exit(0);
                        return;
                    }
                    else
                    if (StrCls.compare(strPara0, "setServiceRight") == 0) {
                        // The second word is parsed as an integer and saved as the order value
                        // under the same 10 used by reset.
                        keyData.saveOrder(10, StrCls.parseInt(strArray[1]), "");
                        messageLabel.text = "setServiceRight ok";
                        System.exit(0);
                        return;
                    }
                    else
                    if (StrCls.compare(strPara0, "setExpireTime") == 0) {
                        keyData.setExpireTime(strArray[1]);
                        messageLabel.text = "setExpireTime ok";
                        System.exit(0);
                        return;
                    }
                    else
                    if (StrCls.compare(strPara0, "debug") == 0) {
                        // Marks the debug flag and, if a second word is present, stores it as the
                        // direct IP; dev below does the same but also sets the dev flag.
                        database.setSystemString("DEBUG_VER", "1");
                        if (!StrCls.isEmpty(strArray[1]))
                            database.setSystemString("DirectIP", strArray[1]);

                        messageLabel.text = "debug ok";
                        System.exit(0);
                        return;
                    }
                    else
                    if (StrCls.compare(strPara0, "dev") == 0) {
                        database.setSystemString("DEBUG_VER", "1");
                        database.setSystemString("DEV_VER", "1");
                        if (!StrCls.isEmpty(strArray[1]))
                            database.setSystemString("DirectIP", strArray[1]);
                        
                        messageLabel.text = "dev ok";
                        System.exit(0);
                        return;
                    }
                    else
                    if (StrCls.compare(strPara0, "activedns") == 0) {
                        // The second word is passed to the sync client as the active DNS.
                        syncClient.setActiveDns(strArray[1]);
                        System.exit(0);
                        return;
                    }
                    else {
                        messageLabel.text = "留言成功";
                    }

                    // Reached by ordinary feedback and by a set command whose argument is not
                    // hwp8; the full trimmed text, command word included, is stored.
                    GlobalCache.database.addSuggest(strSubmitText);

                    // The dialog is not closed here; closeListener is handed to an fsTimer with
                    // 1000 so the close runs through that timer.
                    new fsTimer(1000, false, closeListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener exitListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Run by the fsTimer started after a successful submit.
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                closeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each tap on the edit box shows the copy/paste button and enables the keyboard; the caption
     * becomes copy when there is text and paste when the box is empty, and copyPasteListener
     * branches on that caption.
     */
    View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                copyButton.visible = true;
                GlobalCache.keyBoard.enabled = true;
                if (!inputEdit.getText().equals("")) {
                    copyButton.text = "复制";
                }
                else {
                    copyButton.text = "粘贴";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Any caption other than the copy one is handled as a paste.
     */
    View.OnClickListener copyPasteListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (!copyButton.text.equals("复制")) {
                    // userId is emptied so that a non-empty value seen afterwards can be taken as
                    // the clipboard text that arrived after msgReadClipboard was sent.
                    GlobalCache.userId = "";
                    sendMessage(handler, GlobalCache.msgReadClipboard, "");

                    // wait up to one second for the pasted text, off the thread that handles the message
                    new Thread(new Runnable() { public void run() { try {
                    // Polls 50 times at 20 ms, about one second in all; if nothing arrives in that
                    // time the edit box is left unchanged, and on arrival both the edit and the
                    // keyboard text are set so they agree.
                    for (int i = 0; i < 50; i++) {
                        Thread.sleep(20);
                        if (!GlobalCache.userId.equals("")) {
                            inputEdit.setText(GlobalCache.userId);
                            GlobalCache.keyBoard.text = GlobalCache.userId;
                            break;
                        }
                    }
                    } catch (InterruptedException e) { } } }).start();
                }
                else {
                    // Copy sends the current edit text to the handler as msgCopyText.
                    sendMessage(handler, GlobalCache.msgCopyText,
                            inputEdit.getText());
                }
                // Hidden again after either action, so the next tap on the edit box picks a fresh
                // caption.
                copyButton.visible = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * These shared objects are read from GlobalCache as the instance is created, after the
     * superclass constructor returns but before the rest of this constructor's body runs.
     */
    SyncClient syncClient = GlobalCache.syncClient;
    LocalDatabase database = GlobalCache.database;
    KeyData keyData = GlobalCache.keyData;
    DebugCls debugCls = GlobalCache.debug;
    fsLabel messageLabel;
    fsEdit inputEdit;
    fsButton copyButton;
}
