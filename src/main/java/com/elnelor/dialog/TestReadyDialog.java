/*
 * Builds the screen shown before a test starts: a header with the current test's title, subtitle
 * and, in timed mode, the test time, then one button per test item. Titles and item names come
 * from pipe-separated strings in the database's test info, and the title is chosen by the current
 * test mode. Tapping an item stores its index as the database's current test item and opens a
 * TestDialog on top; the back button closes this dialog.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.elnelor.fsui.fsItemView;

public class TestReadyDialog extends BaseDialog {
    public TestReadyDialog(Context ct, Resources rs, Handler h, CGRect _rect) {
        super(ct, rs, h, _rect);

        if (anUtils.isNotTallScreen())
            setDesignSize(640, 853);
        else
        if (anUtils.isTallScreen())
            setDesignSize(640, 1136);
        else
            setDesignSize(640, 960);
        setBackgroundImage("word_back.png");

        //  测试标题
        fsItemView itemView = new fsItemView(makeRect(frame.x, 120, 640, 240), ct);
        addChild(itemView);
        setItemView(itemView);

        // On tall screens the back button grows from 80 to 100, and the first split line and the
        // subtitle row are placed relative to that size.
        int fsBtnW = 80;
        if (anUtils.isTallScreen())
            fsBtnW = 100;

        createButton("", fsBtnW / 2, fsBtnW / 2, fsBtnW, fsBtnW, "btn_backhome.png", "btn_backhome.png", backListener);

        addImage("split_line.png", frame.x, fsBtnW, 600, 10);

        // The titles string is split on "|" and indexed by testMode, so it must hold an entry for
        // every mode value in use.
        String[] arrString = StrCls.split(database.testInfo.titles, "|", 10);
        addText(arrString[database.testMode], makeRect(frame.x,fsBtnW/2, 300, 30), Color.BLACK, fontSize, 0);

        // Only the first comma-separated part of the subtitle is shown.
        addText(StrCls.split(database.testInfo.subtitle, ",", 3)[0], makeRect(frame.x,fsBtnW + 40, 200, 30), Color.BLACK, fontSize, 0);

        //  记时模式才显示当前时间
        if (database.testMode == LocalDatabase.MODE_TIMED) {
            addText(database.getTestDateTime(), makeRect(frame.x,fsBtnW + 90, 300, 50), Color.BLACK, fontSize, 0);
        }

        //  分隔线
        int iTop = 200;
        if (anUtils.isTallScreen())
            iTop = 230;
        addImage("split_line.png", frame.x, iTop, 600, 10);

        refreshItemView();
        
        //  考试选项
        int wLeft = frame.x;
        int wTop = 300;
        if (anUtils.isTallScreen())
            wTop = 350;

        arrString = StrCls.split(database.testInfo.itemNames, "|", 10);
        // The loop runs from 0 to MAX_ITEM_INDEX inclusive, so itemNames needs MAX_ITEM_INDEX + 1
        // entries.
        for (int i = 0; i <= LocalDatabase.MAX_ITEM_INDEX; i++) {
            int rowSpacing = 90;
            if (anUtils.isTallScreen())
                rowSpacing = 120;

            // Rows go down from wTop; on a tall screen item 2 starts at 350 + 2 * 120 = 590 with
            // height 80, otherwise at 300 + 2 * 90 = 480 with height 60.
            fsButton fsBtn = createButton(arrString[i], wLeft, wTop + (i * rowSpacing),
                    410, anUtils.isTallScreen()?80:60, "colorbutton_n.png", "colorbutton_p.png", testItemListener);
            // The index is saved as text in the tag, and testItemListener parses it back to choose
            // the item.
            fsBtn.setTag( StrCls.toText(i));
        }
    }

    /**
     * The wait indicator is shown before the test dialog is built, and any exception is dropped
     * silently.
     */
    View.OnClickListener testItemListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                showWait("请等待...");
                database.testItem = StrCls.parseInt(v.getTag().toString());
                BaseDialog dialog = new TestDialog(context, resources, handler, frame);
                showDialog(dialog, true);
            } catch (Exception e) {
            }

            // Runs after the try block whether or not opening the test dialog failed, so the wait
            // indicator is always taken down.
            hideProgress();
        }
    };


    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                closeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener settingsListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                BaseDialog dlg = new SetDialog(context, resources, handler, frame);
                showDialog(dlg, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Taken from GlobalCache before the constructor body runs, which is why database can already
     * be read while the header is built.
     */
    SyncClient syncClient = GlobalCache.syncClient;
    LocalDatabase database = GlobalCache.database;
    KeyData keyData = GlobalCache.keyData;
    DebugCls debugCls = GlobalCache.debug;
}
