/*
 * Builds a scaled panel listing the user's marked sentences from the local database. It has a
 * repeat-mode button, an edit toggle, a scrolling list and a bottom delete button. Design-unit
 * coordinates pass through scaleRect, and each row's position in the list is also its index into
 * marks, so checking, selecting and deleting address both by the same number. In edit mode a tap
 * toggles a row's checkbox and updates the delete count. Otherwise the tap goes to the public
 * itemClick listener with the row index as the view tag.
 */
package com.elnelor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;

import java.util.ArrayList;
import java.util.List;

public class RepeatMarkList extends fsItemView
{
    /**
     * frame is given in design units: this view's own frame is scaled here, while every child rect
     * below is built from the unscaled frame through scaleRect.
     */
    protected RepeatMarkList(Context context, Resources resources,  CGRect frame,
                  int rowHeight, int textSize, float scaleX, float scaleY) {
    super(new CGRect(frame.x * scaleX, frame.y * scaleY, frame.width * scaleX,
            frame.height * scaleY), context);
    this.resources = resources;
    this.rowHeight = rowHeight;
    this.textSize = textSize;
    // scaleX and scaleY must be assigned before the first scaleRect call below, or every child
    // would be built with zero size.
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    // The shared database must already exist, because getRepeatMode is read a few lines below and
    // loadMarks reads from it before the constructor returns.
    database = GlobalCache.database;

    // 背景图片
    addImage("mark_back.png", scaleRect(0, 0, frame.width, frame.height));
    // A 5-unit line across the full width sits just under the title row.
    addImage("blue_line.png", scaleRect(0, rowHeight, frame.width, 5));

    fsLabel label;
    label = new fsLabel(scaleRect(0, 0, frame.width, rowHeight));
    label.text = "重点句";
    label.textColor = Color.BLACK;
    // The title uses a fixed size of 20 rather than the textSize parameter, which is used only for
    // list rows.
    label.textSize = 20;
    label.align = 0;
    addChild(label);

    // The stored mode selects the button image, e.g. mode 2 gives the image name "repeatmode2".
    repeatMode = database.getRepeatMode();
    editMode = false;

    // 重复模式按钮
    String imageName = String.format("repeatmode%d", repeatMode);
    repeatButton = addButton("", scaleRect(0, 0, rowHeight, rowHeight), imageName, imageName, repeatModeClick);
    // The edit button is a rowHeight square at the right edge, at x = frame.width - rowHeight.
    editButton = addButton("", scaleRect(frame.width - rowHeight, 0, rowHeight, rowHeight), "btn_del.png", "btn_del.png", editModeClick);

    // 重点句列表
    listView = new fsListView(scaleRect(2, rowHeight, frame.width - 4, frame.height - rowHeight * 2));
    // The list fills the space between the title row and the bottom button row (frame.height minus
    // two rows, inset 2 units per side). itemHeight is scaled by hand because it does not go
    // through scaleRect.
    listView.itemHeight = (int) (rowHeight * scaleY);
    addChild(listView);
    // loadMarks needs listView to exist. It does not touch deleteButton, which is only created
    // after it.
    loadMarks();

    // 底部按钮
    deleteButton = addButton("删除全部", scaleRect(0, frame.height - rowHeight, frame.width, rowHeight),
            "longbutton_n1.png", "longbutton_n1.png", deleteClick);
    // Outside edit mode, the bottom button is hidden (setHidden(true) hides).
    deleteButton.setHidden(true);

    }

    // 缩放矩形
    public CGRect scaleRect(int x, int y, int width, int height) {
        // The int overload multiplies by float factors, so the result keeps fractions, e.g. 20 at
        // scaleX 1.5 gives 30.0.
        return new CGRect(x * scaleX, y * scaleY, width * scaleX, height * scaleY);
    }
    public CGRect scaleRect(float x, float y, float width, float height) {
        return new CGRect(x * scaleX, y * scaleY, width * scaleX, height * scaleY);
    }

    // 添加图片
    public fsImage addImage(String image, CGRect frame) {
        fsImage img = new fsImage(frame);
        img.show(resources, image);
        addChild(img);
        return img;
    }

    // 添加按钮
    public fsButton addButton(String text, CGRect frame,
                              String normalImage, String pressedImage, View.OnClickListener onClick) {
        fsButton button = new fsButton(frame, context);
        button.messageId = 0;
        button.text = text;
        button.setNormalImage(normalImage);
        button.setPressedImage(pressedImage);
        button.onClick = onClick;
        addChild(button);
        return button;
    }

    // 弹出对话框
    long lastDialogTime = 0;
    /**
     * Calls within 1000 ms of the last shown dialog return silently, so a double tap opens one
     * dialog; e.g. a second call 400 ms later shows nothing. Either callback may be null.
     */
    public void showConfirmDialog(String title, String msg,
                                  final View.OnClickListener onConfirm,
                                  final View.OnClickListener onCancel) {
        // 防止重复弹出对话框
        if (System.currentTimeMillis() - lastDialogTime < 1000)
            return;
        // The timestamp is updated only when a dialog is actually shown, not when a call is
        // ignored.
        lastDialogTime = System.currentTimeMillis();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(title);
        alert.setMessage(msg);
        // 设置确定按钮
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (onConfirm != null) {
                    // The callback receives a null View, so onConfirm must not read its argument.
                    onConfirm.onClick(null);
                }
            }
        });
        // 设置取消按钮
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (onCancel != null) {
                    onCancel.onClick(null);
                }
            }
        });
        alert.show();
    }


    ////////////////////////////////////////////////////////////////////////////////
    // 私有变量、方法
    LocalDatabase database;
    public Resources resources;
    int rowHeight;
    int textSize;
    float scaleX;
    float scaleY;
    /**
     * Cycles through 0, 1 and 2 in repeatModeClick and is persisted through the database.
     */
    int repeatMode;
    boolean editMode; // 编辑模式
    fsButton repeatButton;
    fsButton editButton;
    fsListView listView;
    fsButton deleteButton;

    // 重复模式点击事件
    View.OnClickListener repeatModeClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // (repeatMode + 1) % 3 steps 0 to 1 to 2 and back to 0. The new mode is stored
                // before the images are swapped to the matching repeatmode name.
                repeatMode = (repeatMode + 1) % 3;
                database.setRepeatMode(repeatMode);
                repeatButton.setNormalImage(String.format("repeatmode%d", repeatMode));
                repeatButton.setPressedImage(String.format("repeatmode%d", repeatMode));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // 编辑模式点击事件
    View.OnClickListener editModeClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                String image;
                // Entering edit mode clears every check, shows the checkboxes and the bottom
                // button, and resets the count label to zero. Leaving hides them but leaves the
                // checked flags as they are.
                editMode = !editMode;
                if (editMode) {
                    // While editing, the button carries the cancel text with an empty image name
                    // in place of the delete icon.
                    image = "";
                    deleteButton.setHidden(false);
                    editButton.text = "取消";
                    // Checks are cleared before the checkboxes are shown, so no earlier selection
                    // reappears.
                    for (int i = 0; i < marks.size(); i++)
                        setMarkChecked(i, false);
                    setCheckboxesHidden(false);
                    deleteButton.text = "删除(0)";
                }
                else {
                    image = "btn_del.png";
                    deleteButton.setHidden(true);
                    editButton.text = "";
                    setCheckboxesHidden(true);
                }
                editButton.setNormalImage(image);
                editButton.setPressedImage(image);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // 重点句数据
    List<ItemRecord> marks = new ArrayList<ItemRecord>();

    // 重点句条目点击事件
    public View.OnClickListener itemClick;
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // The clicked view's tag is parsed as the row index. A missing tag throws here and
                // is caught below.
                String tag = v.getTag().toString();
                int index = StrCls.parseInt(tag);
                onMarkClicked(index);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // 删除全部点击事件
    View.OnClickListener deleteClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // With nothing checked the tap does nothing; otherwise a confirmation dialog runs
                // confirmDeleteClick, with no action on cancel.
                int count = countSelected();
                if (count == 0) return;
                showConfirmDialog("提示", "确认要删除选中的重点句吗？",
                        confirmDeleteClick, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener confirmDeleteClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Kept marks keep their old tag values, since addMark is not called again.
                List<ItemRecord> items = new ArrayList<ItemRecord>();
                // Each flag records the position a mark had before removal, one flag per mark.
                boolean[] deleted = new boolean[marks.size()];
                // Example: marks [A, B, C] with B checked give items [A, C] and flags [false,
                // true, false].
                for (int i = 0; i < marks.size(); i++) {
                    deleted[i] = marks.get(i).checked;
                    if (!deleted[i])
                        items.add(marks.get(i));
                }
                // items is a separate list, so clearing the old one does not empty it.
                marks.clear();
                marks = items;
                refreshList();
                // Rebuilt rows start with hidden checkboxes, and edit mode is still on, so they
                // are shown again.
                setCheckboxesHidden(false);
                // The flags follow the old positions, one per mark that existed before the
                // removal.
                database.removeMarks(deleted);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // 加载重点句
    public void loadMarks() {
        marks.clear();
        List<String> items = new ArrayList<String>();
        // The returned count, not items.size(), bounds the loop, and every mark is added with
        // order 0.
        int count = database.loadRepeatMarks(items);
        for (int i = 0; i < count; i++) {
            addMark(items.get(i), 0);
        }
        refreshList();
    }

    // 添加一个重点句
    void addMark(String title, int order) {
        ItemRecord item = new ItemRecord();
        item.title = title;
        item.order = order;
        // The tag is the mark's position at the time it is added.
        item.tag = marks.size();
        marks.add(item);
    }

    // 刷新列表
    void refreshList() {
        // Clears all rows and rebuilds one per mark, so row i and marks.get(i) always refer to the
        // same mark after a refresh.
        listView.clear();
        for (int i = 0; i < marks.size(); i++) {
            ItemRecord item = marks.get(i);
            // Child order is relied on elsewhere: child 0 is the checkbox image and child 1 is the
            // label, as read by setMarkChecked and setCheckboxesHidden.
            fsItemView view = new fsItemView(scaleRect(0, 0, 340, rowHeight), context);
            // The row position i is what the click listener later reads back as the index.
            view.bindItem(i, itemClickListener);

            // 选择框
            fsImage img = new fsImage(scaleRect(5, 15, 40, 40));
            img.show(resources, "check_n.png");
            view.addChild(img);
            // A new row always starts with the unchecked image and hidden, whatever the mark's
            // checked flag.
            img.setHidden(true);

            // 描述
            fsLabel label = new fsLabel(scaleRect(20, 10, 320, rowHeight-20));
            label.textSize = textSize;
            label.text = item.title;
            view.addChild(label);

            // A 10-unit split line sits along the bottom edge of each row.
            img = new fsImage(scaleRect(10, rowHeight-10, 320, 10));
            img.show(resources, "split_line.png");
            view.addChild(img);

            listView.addItem(view);
        }
    }

    // 设置选中状态
    void setMarkChecked(int index, boolean checked) {
        // The image is reloaded only when the state actually changes. The list row at index must
        // correspond to marks.get(index), which refreshList guarantees.
        if (marks.get(index).checked != checked) {
            marks.get(index).checked = checked;
            fsItemView view = listView.getItem(index);
            fsImage img = (fsImage) view.getChild(0);
            if (checked)
                img.show(resources, "check_p.png");
            else
                img.show(resources, "check_n.png");
        }
    }

    // 设置选择框的可见性
    void setCheckboxesHidden(boolean hidden) {
        // Visits one row per mark, so the list must have been refreshed since the last change to
        // marks.
        for (int i = 0; i < marks.size(); i++) {
            fsItemView view = listView.getItem(i);
            fsImage img = (fsImage) view.getChild(0);
            img.setHidden(hidden);
            // 调整标签位置
            fsLabel label = (fsLabel) view.getChild(1);
            if (hidden) {
                label.setFrame(scaleRect(20, 10, 320, rowHeight-20));
            }
            else {
                // When checkboxes are shown (setHidden(false)), the label starts at x 60 instead
                // of x 20, 40 units further right.
                label.setFrame(scaleRect(60, 10, 320, rowHeight-20));
            }
        }
    }

    // 选中列表中的一行
    void selectRow(int index) {
        // Out-of-range indexes are ignored rather than passed to the list.
        if (index >= 0 && index < marks.size()) {
            listView.setSelectedIndex(index);
        }
    }

    // 统计选中的个数
    int countChecked() {
        // Counts marks whose checked flag is set; used to refresh the delete button label.
        int count = 0;
        for (int i = 0; i < marks.size(); i++) {
            if (marks.get(i).checked) count++;
        }
        return count;
    }

    // 点击重点句条目
    void onMarkClicked(int index) {
        // In edit mode a tap toggles the row, and the label shows the new total, e.g. two checked
        // rows give a count of 2.
        selectRow(index);
        if (editMode) {
            // 选中、取消选中
            ItemRecord item = marks.get(index);
            setMarkChecked(index, !item.checked);
            int count = countChecked();
            deleteButton.text = String.format("删除(%d)", count);
        }
        else {
            if (itemClick != null) {
                // Outside edit mode a throwaway View carries the index as its tag to itemClick.
                // Nothing happens when itemClick is null.
                View view = new View(context);
                view.setTag(index);
                itemClick.onClick(view);
            }
        }
    }

    // 统计选中的个数
    int countSelected() {
        // Counts checked marks the same way as countChecked; deleteClick uses it to skip the
        // dialog when none are checked.
        int count = 0;
        for (int i = 0; i < marks.size(); i++) {
            if (marks.get(i).checked)
                count++;
        }
        return count;
    }


}
