/*
 * Runs a scan-to-pay purchase screen for one or two products. It requests a payment QR code,
 * counts down the code's validity, and verifies the payment with the server. It also offers
 * restore-purchase and unbind flows through a shared contact panel. Click handlers send requests
 * through syncClient with the dialog's handler, and the replies come back to onMessage keyed by
 * message id: 218 for the code, 209 for the code image, 219 for verification, 220 for unbind and
 * 221 for restore. A live code is marked by timeoutSeconds > 0 with startTime, and keyData
 * persists the pending scan so that reopening the dialog restores it. A one-second timer drives
 * both countdowns.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.MsgQueue;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsCheckBox;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsTimer;
import com.elnelor.struct.PRODUCT_INFO;
import com.elnelor.struct.SCAN_PAY_INFO;

import java.util.ArrayList;
import java.util.List;

public class ScanPayDialog extends BaseDialog {
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
	List<PRODUCT_INFO> products = new ArrayList<PRODUCT_INFO>();
	/**
	 * Count returned by loadProducts; when it is not 1, the constructor reads entries 0 and 1, so
	 * the list must then hold at least two products.
	 */
	int productCount;
	/**
	 * Whole amount for the current selection, taken from the priceList system string by
	 * updatePrice and sent with the code request.
	 */
	int price;
	fsCheckBox firstProductBox;
	fsCheckBox secondProductBox;
	fsLabel priceLabel;
	fsLabel amountLabel;
	fsImage qrImage;
	fsButton qrButton;
	fsLabel countdownLabel;
	fsEdit hintEdit;
	fsButton completeButton;
	fsItemView restorePanel;
	fsLabel actionLabel;
	fsCheckBox qqCheckBox;
	fsCheckBox phoneCheckBox;
	fsCheckBox emailCheckBox;
	fsEdit contactEdit;
	fsEdit descriptionEdit;
	MsgQueue msgQueue;
	int priceOption = 1;
	/**
	 * Amount string the user must type when paying; it comes from the scan reply's token field and
	 * fills amountLabel.
	 */
	String payAmount;
	/**
	 * Local time at which the live code was issued; remaining time is timeoutSeconds - (now -
	 * startTime), read as seconds by updateCountdown.
	 */
	long startTime;
	/**
	 * Lifetime of the live code; any value above 0 locks the product boxes and the code request,
	 * and resetQrCode sets it back to 0.
	 */
	int timeoutSeconds;
	/**
	 * Number of "wait" replies since the last confirmation; at 2 the automatic retries stop.
	 */
	int pollCount;
	/**
	 * Incremented on each confirmed completion and sent with every verification request.
	 */
	int verifyCount;
	int unusedCounter;
	/**
	 * Seconds the complete button stays locked after a failed verification; set to 30 and lowered
	 * by one on each tick.
	 */
	int completeCountdown;
	/**
	 * Set by unfinishedClick; pollMessage reads the queue only while this is false.
	 */
	boolean isClosed;

	public ScanPayDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		super(context, resources, handler, rect);
		// Layout uses a 640-wide design space with its height scaled by the screen's aspect ratio,
		// so a 1080x1920 screen gives 640*1920/1080 = 1137.
		int width = 640;
		int height = (int) ((float) width * screen.height / screen.width);
		this.setDesignSize(width, height);
		this.setBackgroundImage("word_back.png");
		
		// loadProducts fills products and returns how many it loaded.
		productCount = localDatabase.loadProducts(products);
		
		this.addText("支付宝扫码支付", this.makeRect(frame.x, 80, 300, 60), 0xFF000000, titleSize, 0);
		
		int height2 = 100;
		if (anUtils.isNotTallScreen())
			height2 = 60;
		// Corner buttons are squares of side height2, centred half a side in from the top corners:
		// 100 on tall screens and 60 otherwise.
		createButton("", height2/2, height2/2, height2, height2, "btn_unbind.png", "btn_unbind.png", unbindClick);
		createButton("", screen.getWidth()-height2/2, height2/2, height2, height2, "btn_restore.png", "btn_restore.png", restoreClick);
		
		String firstTitle = "";
		String secondTitle = "";
		// With a single product, it goes into the first box only when "上" appears after its first
		// character; otherwise it goes into the second. The box left with an empty title is
		// disabled and unchecked below.
		if (productCount == 1) {
			if (products.get(0).title.indexOf("上") > 0) {
				firstTitle = products.get(0).title;
			}
			else {
				secondTitle = products.get(0).title;
			}
		}
		else {
			// Any count other than one takes the first two entries.
			firstTitle = products.get(0).title;
			secondTitle = products.get(1).title;
		}
		this.firstProductBox = new fsCheckBox(this.makeRect(230, 150, 250, 40), context, "check_n.png", "check_p.png", firstTitle, 15);
		// With autoToggle off, a tap does not flip the box by itself; firstProductClick flips it
		// only when the change is allowed.
		this.firstProductBox.autoToggle = false;
		this.firstProductBox.setChecked(true);
		this.firstProductBox.setOnClick(firstProductClick);
		this.addChild(firstProductBox);
		if (firstTitle.length() == 0) {
			this.firstProductBox.enabled = false;
			this.firstProductBox.setChecked(false);
		}
		this.secondProductBox = new fsCheckBox(this.makeRect(480, 150, 250, 40), context, "check_n.png", "check_p.png", secondTitle, 15);
		this.secondProductBox.autoToggle = false;
		this.secondProductBox.setChecked(true);
		this.secondProductBox.setOnClick(secondProductClick);
		this.addChild(secondProductBox);
		if (secondTitle.length() == 0) {
			this.secondProductBox.enabled = false;
			this.secondProductBox.setChecked(false);
		}
		
		priceLabel = this.addText("扫码购买随机立减", this.makeRect(frame.x, 250, 500, 50), 0xFFFF0000, 18, 0);
		// The amount label sits over priceLabel, so that the payable amount shows inside the gap
		// that updateCountdown leaves in the price text.
		amountLabel = this.addText("", this.makeRect(frame.x+40, 250, 500, 50), 0xFFFF0000, 18, 0);
		
		height2 = 300;
		if (anUtils.isNotTallScreen())
			height2 = 200;
		int qrTop = 420;
		if (anUtils.isNotTallScreen())
			qrTop = 360;
		qrImage = addImage("paycode_null.png", frame.x, qrTop, height2, height2);
		// Invisible tap target over the QR image, 20 units smaller on each side; tapping the code
		// requests it or offers to cancel it.
		qrButton = this.createButton("", frame.x, qrTop, height2 - 20, height2 - 20, "", "", this.qrClick);
		
		int top = 590;
		if (anUtils.isNotTallScreen())
			top = 500;
		countdownLabel = this.addText("", this.makeRect(frame.x, top, 400, 50), 0xFFFF0000, descSize, 0);
		countdownLabel.setHidden(true);
		
		top = 630;
		if (anUtils.isNotTallScreen())
			top = 530;
		this.addText("请使用支付宝扫码，不能用微信等其它扫码工具扫。", this.makeRect(frame.x, top, 620, 50), 0xFF000000, descSize, 0);
		
		// Default hint text; loadHint replaces it when the database holds a configured hint.
		String desc = "        请选择好你要购买的课本再获取二维码，二维码获取后请在20分钟内付款，期间不能修改要购买的课本，如要修改只能等待超时后才能重新选择。\r\n";
		desc += "        您可以在其它手机上用支付宝扫此二维码支付，付款后点“完成支付”就能解锁课本。如果想用本机的支付宝付款，您可以先用家人或好友的手机，把此二维码照下来，再用本机的支付宝扫一扫对方的二维码照片即可支付。\r\n";
		desc += "        如有问题可联系QQ客服:100000000";
		// The hint box starts at 610 on screens that are not tall and at 840 otherwise.
		if (anUtils.isNotTallScreen())
			top = 610;
		else
		if (anUtils.isTallScreen())
			top = 840;
		else
			top = 840;
		height2 = 330;
		if (anUtils.isNotTallScreen())
			height2 = 120;
		hintEdit = new fsEdit(this.makeRect(frame.x, top, 600, height2), context, "", null);
		hintEdit.multiLine = true;
		hintEdit.textSize = anUtils.isNotTallScreen() ? 13 : (anUtils.isTallScreen() ? 16 : 15);
		hintEdit.setText(desc);
		this.addChild(hintEdit);
		
		loadHint();
		
		this.createButton("未完成", frame.x - 120, screen.getHeight() - 80, 210, 80, "button_n.png", "button_n.png", this.unfinishedClick);
		completeButton = this.createButton("完成支付", frame.x + 120, screen.getHeight() - 80, 210, 80, "button_n.png", "button_n.png", this.completeClick);
		
		height2 = 620;
		if (anUtils.isNotTallScreen())
			height2 = 520;
		// One panel serves restore, unbind and payment completion; actionLabel.text chooses which
		// request confirmClick sends. The handlers open it with setHidden(false) and close it
		// with setHidden(true), and the main buttons check restorePanel.enabled before acting.
		this.restorePanel = new fsItemView(makeRect(frame.x, frame.y, 600, height2), context);
		this.addChild(restorePanel);
		this.restorePanel.setHidden(true);
		fsImage image = new fsImage(makeRect(300, height2/2, 600, height2));
		image.show(resources, "green_back.png");
		this.restorePanel.addChild(image);
		
		this.actionLabel = this.addText("恢复购买", this.makeRect(300, 70, 200, 60), 0xFF000000, titleSize, 0, restorePanel);
		
		this.qqCheckBox = new fsCheckBox(this.makeRect(150, 150, 150, 40), context, "check_n.png", "check_p.png", "QQ号", 13);
		this.qqCheckBox.autoToggle = false;
		this.qqCheckBox.setChecked(true);
		this.qqCheckBox.setOnClick(qqCheckClick);
		this.restorePanel.addChild(qqCheckBox);
		this.phoneCheckBox = new fsCheckBox(this.makeRect(300, 150, 150, 40), context, "check_n.png", "check_p.png", "手机号", 13);
		this.phoneCheckBox.autoToggle = false;
		this.phoneCheckBox.setChecked(false);
		this.phoneCheckBox.setOnClick(phoneCheckClick);
		this.restorePanel.addChild(phoneCheckBox);
		this.emailCheckBox = new fsCheckBox(this.makeRect(450, 150, 150, 40), context, "check_n.png", "check_p.png", "Email", 13);
		this.emailCheckBox.autoToggle = false;
		this.emailCheckBox.setChecked(false);
		this.emailCheckBox.setOnClick(emailCheckClick);
		this.restorePanel.addChild(emailCheckBox);
		
		// Only the contact field is bound to the shared on-screen keyboard; the two read-only text
		// boxes pass null.
		this.contactEdit = new fsEdit(this.makeRect(300, 250, 400, 60), context, "edit.png", GlobalCache.keyBoard);
		this.restorePanel.addChild(contactEdit);
		
		this.descriptionEdit = new fsEdit(this.makeRect(300, 370, 500, 150), context, "", null);
		descriptionEdit.multiLine = true;
		descriptionEdit.textSize = descSize;
		this.restorePanel.addChild(descriptionEdit);
		
		top = 530;
		if (anUtils.isNotTallScreen())
			top = 430;
		fsButton button = new fsButton(this.makeRect(180, top, 210, 80), context);
		button.messageId = 0;
		button.text = "取消";
		button.setNormalImage("button_n.png");
		button.setPressedImage("button_p.png");
		button.onClick = this.cancelDialogClick;
		this.restorePanel.addChild(button);
		
		button = new fsButton(this.makeRect(420, top, 210, 80), context);
		button.messageId = 0;
		button.text = "确定";
		button.setNormalImage("button_n.png");
		button.setPressedImage("button_p.png");
		button.onClick = this.confirmClick;
		this.restorePanel.addChild(button);
		
		// One-second repeating timer that calls countdownTick, which updates the completion
		// lockout and the code countdown.
		new fsTimer(1000, true, countdownTick);
		
        // The shared keyboard is put in symbol mode and added to this dialog; onKeyDown turns it
        // off again on Back.
        GlobalCache.keyBoard.refreshKeys(fsKeyBoard.MODE_SYMBOL);
        GlobalCache.keyBoard.enabled = true;
        this.addChild(GlobalCache.keyBoard);
		
		// The time left is status minus the seconds elapsed since timestamp. For example, status
		// 1200, timestamp 1000 and now 2500 give -300, so the code has expired. A pending scan (id
		// 0) that has expired is sent once for verification, in case the payment was made while
		// the dialog was closed; applySelection then shows a pending code again and sets the price.
		SCAN_PAY_INFO scanInfo = keyData.getScanPayInfo();
		if (scanInfo != null) {
			long now = StrCls.currentTime();
			long seconds = scanInfo.status - (now - scanInfo.timestamp);
			if (scanInfo.id == 0 && seconds < 0) {
				submitPayInfo();
			}
			// The current box states act only as a fallback; a pending, unexpired scan overrides
			// them inside applySelection.
			applySelection(firstProductBox.checked, secondProductBox.checked);
		}
		else {
			// Without a saved scan, the price comes straight from the two boxes' initial checks.
			updatePrice();
		}
		
        // A missing network only produces a warning; the dialog is still built.
        if (!anUtils.isNetworkConnected(context)) {
        	this.showMessage("当前没有可用网络，无法注册，请打开手机网络开关和应用网络权限", null);
        }	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The keyboard is global, so it is disabled and hidden here before the base class handles
		// Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalCache.keyBoard.enabled = false;
			GlobalCache.keyBoard.visible = false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Toggles only when no panel is open, no code is live, and the other box is checked, so at
	 * least one product always stays selected. For example, with both checked, tapping the first
	 * leaves only the second, priced from entry 1; tapping the second then does nothing.
	 */
	View.OnClickListener firstProductClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!restorePanel.enabled && timeoutSeconds <= 0 && secondProductBox.checked) {
				firstProductBox.setChecked(!firstProductBox.checked);
				updatePrice();
			}
		}
	};
	View.OnClickListener secondProductClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!restorePanel.enabled && timeoutSeconds <= 0 && firstProductBox.checked) {
				secondProductBox.setChecked(!secondProductBox.checked);
				updatePrice();
			}
		}
	};
	/**
	 * The three contact boxes act as radio buttons, keeping exactly one checked; the senders map
	 * them to "QQ", "Phone" or, by default, "Email".
	 */
	View.OnClickListener qqCheckClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			qqCheckBox.setChecked(true);
			phoneCheckBox.setChecked(false);
			emailCheckBox.setChecked(false);
		}
	};
	View.OnClickListener phoneCheckClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			qqCheckBox.setChecked(false);
			phoneCheckBox.setChecked(true);
			emailCheckBox.setChecked(false);
		}
	};
	View.OnClickListener emailCheckClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			qqCheckBox.setChecked(false);
			phoneCheckBox.setChecked(false);
			emailCheckBox.setChecked(true);
		}
	}; 

	/**
	 * On each tick, the completion lockout drops by one and is shown on the button. For a live
	 * code, the remaining seconds are recomputed: with timeoutSeconds 1200 and startTime 1000, a
	 * tick at 2199 shows 0 min 1 s, and one at 2200 resets the code and sends a verification in
	 * case it was paid.
	 */
	View.OnClickListener countdownTick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (completeCountdown > 0) {
					completeCountdown--;
					completeButton.text = String.format("完成支付(%d)", completeCountdown);
				}
				else {
					completeButton.text = "完成支付";
				}
				
				if (timeoutSeconds > 0) {
					long now = StrCls.currentTime();
					long seconds = timeoutSeconds - (now - startTime);
					if (seconds > 0) {
						updateCountdown(seconds);
					}
					else {
						resetQrCode();
						submitPayInfo();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Closes without payment, ignored while the contact panel is open.
	 */
	View.OnClickListener unfinishedClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!restorePanel.enabled) {
					isClosed = true;
					closeDialog();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * For a live code with fewer than 900 seconds left, a tap asks whether to cancel it, and with
	 * more left a tap does nothing. Without a live code, the checked boxes become the product code
	 * ("ab" for both, "a" for the first, "b" otherwise) and the code request is sent, with its
	 * reply arriving as 218.
	 */
	View.OnClickListener qrClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!restorePanel.enabled) {
					if (timeoutSeconds > 0) {
						long now = StrCls.currentTime();
						long seconds = timeoutSeconds - (now - startTime);
						if (seconds < 15*60) {
							showConfirm("确认", "确定要取消本次扫码支付吗？", "是", cancelScanClick, "否", null);
							return;
						}
					}
					
					if (timeoutSeconds <= 0) {
						String code;
						if (firstProductBox.checked && secondProductBox.checked) {
							code = "ab";
						}
						else if (firstProductBox.checked) {
							code = "a";
						}
						else {
							code = "b";
						}
						syncClient.sendScanReady(code, price, handler);
						showProgress("正在获取二维码...", 20, makeRect(frame.x, frame.y, 300, 80));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The display is reset first, then the server is told which payUrl to cancel, and the saved
	 * scan is removed so the next opening does not restore it.
	 */
	View.OnClickListener cancelScanClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SCAN_PAY_INFO scanInfo = keyData.getScanPayInfo();
				if (scanInfo != null) {
					resetQrCode();
					syncClient.sendCancelScan(scanInfo.payUrl, handler);
					keyData.clearScanPay();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Ignored during the 30-second lockout after a failed check. With no live code it only
	 * prompts, and otherwise it opens the panel in completion mode so that confirmClick sends a
	 * verification.
	 */
	View.OnClickListener completeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!restorePanel.enabled && completeCountdown <= 0) {
					if (timeoutSeconds <= 0) {
						showMessage("请先获取二维码，扫码付款后，再点完成", null);
					}
					else {
						actionLabel.text = "完成支付";
						String desc = "        从购买之日起，您在一年内可以免费更换一次设备安装此APP。请准确填写您的联系信息。恢复购买，以及更换设备安装APP时将会验证此信息。";
						descriptionEdit.setText(desc);
						restorePanel.setHidden(false);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Fired by the one-shot timer that a "wait" reply schedules, to send the verification again.
	 */
	View.OnClickListener pollClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				submitPayInfo();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Opens restore mode only when the stored service right is 0 or less; a positive right means
	 * the products are already unlocked.
	 */
	View.OnClickListener restoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!restorePanel.enabled) {
					int serviceRight = keyData.getServiceRight();
					if (serviceRight > 0) {
						showMessage("课本已解锁，不用恢复购买", null);
					}
					else {
						actionLabel.text = "恢复购买";
						String desc = "      请输入您扫码购买时预留的联系信息，验证通过才能完成恢复购买。";
						descriptionEdit.setText(desc);
						restorePanel.setHidden(false);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Refuses only when the service right is exactly 0; any other value opens unbind mode.
	 */
	View.OnClickListener unbindClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!restorePanel.enabled) {
					int serviceRight = keyData.getServiceRight();
					if (serviceRight == 0) {
						showMessage("您还没购买课本，不能解绑", null);
					}
					else {
						actionLabel.text = "解除绑定";
						String desc = "      请输入您扫码购买时预留的联系信息。您只能解绑一次，把APP更换安装到别的设备。您确定要解绑吗？";
						descriptionEdit.setText(desc);
						restorePanel.setHidden(false);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Hides the panel without sending anything; the mode set in actionLabel stays until another
	 * handler changes it.
	 */
	View.OnClickListener cancelDialogClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			restorePanel.setHidden(true);
		}
	}; 
	
	/**
	 * The trimmed contact must be non-empty and must pass the email validator when Email is
	 * checked, or the QQ/phone validator otherwise. A rejected entry leaves the panel open. The
	 * mode text in actionLabel then chooses the request, whose reply arrives as 221, 220 or 219.
	 */
	View.OnClickListener confirmClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String contact = contactEdit.getText().trim();
				if (contact.equals("")) {
					showMessage("请输入联系信息", null);
				}
				else {
					String contactType = qqCheckBox.checked ? "QQ" : (phoneCheckBox.checked ? "Phone" : "Email");
					
					boolean ok = false;
					if (emailCheckBox.checked) {
						ok = StrCls.isValidEmail(contact);
						if (!ok) {
							showMessage("您填写的联系信息存在非法字符", null);
							return;
						}
					}
					else {
						ok = StrCls.isValidQqOrPhone(contact);
						if (!ok) {
							showMessage("您填写的联系信息存在非法字符", null);
							return;
						}
					}
					
					restorePanel.setHidden(true);
					if (actionLabel.text.equals("恢复购买")) {
						showProgress("正在恢复购买...", 20, makeRect(frame.x, frame.y, 300, 80));
						syncClient.sendRestorePay(contactType, contact, handler);
					}
					else
					if (actionLabel.text.equals("解除绑定")) {
						showProgress("正在解绑...", 20, makeRect(frame.x, frame.y, 300, 80));
						syncClient.sendUnbindPay(contactType, contact, handler);
					}
					else 
					if (actionLabel.text.equals("完成支付")) {
						showProgress("正在验证交易信息...", 100, makeRect(frame.x, frame.y, 300, 80));
						// A fresh confirmation restarts the retry budget of onMessage's "wait"
						// branch.
						pollCount = 0;
						verifyCount++;
						submitPayInfo();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Ends the process; used as the dismissal action after registration, a successful unbind, or a
	 * missing code image.
	 */
	View.OnClickListener exitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				System.exit(0);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A configured hint replaces the default, with each "<br>" turned into CRLF; an empty value
	 * keeps the default text.
	 */
	void loadHint() {
		String desc = localDatabase.getSystemString("AliPayHint", "");
		if (desc.length() > 0) {
			desc = desc.replaceAll("<br>", "\r\n");
			hintEdit.setText(desc);
		}
	}
	
	/**
	 * A saved scan counts as pending only while id is 0, and it is used only while its lifetime
	 * has not run out. Such a scan restores payAmount, the timer fields, the product boxes from
	 * its code and its QR image. In any other case, the given flags are applied.
	 */
	void applySelection(boolean firstChecked, boolean secondChecked) {
		SCAN_PAY_INFO scanInfo = keyData.getScanPayInfo();
		if (scanInfo != null) {
			long now = StrCls.currentTime();
			long seconds = scanInfo.status - (now - scanInfo.timestamp);
			if (scanInfo.id == 0 && seconds > 0) {
				// a pending scan keeps the products it was requested for
				boolean first = true;
				boolean second = true;
				if (scanInfo.code.equals("a")) second = false;
				if (scanInfo.code.equals("b")) first = false;
				price = scanInfo.amount;
				payAmount = scanInfo.token;
				timeoutSeconds = scanInfo.status;
				startTime = scanInfo.timestamp;

				firstProductBox.setChecked(first);
				secondProductBox.setChecked(second);
				updatePrice();
				updateCountdown(timeoutSeconds);
				showQrCode(scanInfo.name);
				return;
			}
		}

		firstProductBox.setChecked(firstChecked);
		secondProductBox.setChecked(secondChecked);
		updatePrice();
	}
	
	/**
	 * priceList is comma-separated: entry 0 prices the first product, 1 the second and 2 both,
	 * with the fallback passed to StrCls.parseInt used when an entry does not parse. For example,
	 * "12,15,20" with both boxes checked gives 20. A price above 1 is labelled as the discounted
	 * price, exactly 1 as the original price, and 0 or less shows only the slogan.
	 */
	void updatePrice() {
		String s = localDatabase.getSystemString("priceList", "");
		String[] goods = StrCls.split(s, ",", 10);
		if (firstProductBox.checked && secondProductBox.checked) {
			price = StrCls.parseInt(goods[2], 25);
		}
		else 
		if (firstProductBox.checked) price = StrCls.parseInt(goods[0], 15);
		else if (secondProductBox.checked) price = StrCls.parseInt(goods[1], 15);
		else price = 0;
		if (price > 1) {
			priceLabel.text = String.format("优惠价：%d元  (扫码购买随机立减)", price);
		}
		else if (price == 1) {
			priceLabel.text = String.format("原价：%d元  (扫码购买随机立减)", price);
		}
		else {
			priceLabel.text = "扫码购买随机立减";
		}
	}
	
	/**
	 * Zero hides the countdown; otherwise it shows minutes and seconds, so 1199 becomes 19 min 59
	 * s, and the price line switches to the pay prompt with the amount overlaid.
	 */
	void updateCountdown(long seconds) {
		if (seconds == 0) {
			countdownLabel.setHidden(true);
		}
		else {
			long mm = seconds / 60;
			long ss = seconds % 60;
			countdownLabel.text = String.format("请在 %d分%d秒 内完成支付", mm, ss);
			countdownLabel.setHidden(false);
			priceLabel.text = "请扫码付款                  元";
			amountLabel.text = payAmount;
			amountLabel.setHidden(false);
		}
	}
	
	/**
	 * Clearing timeoutSeconds ends the live code, unlocking the product boxes and allowing a new
	 * request; the price text is rebuilt from the boxes.
	 */
	void resetQrCode() {
		startTime = 0;
		timeoutSeconds = 0;
		qrImage.show(resources, "paycode_null.png");
		qrImage.setHidden(false);
		countdownLabel.setHidden(true);
		amountLabel.setHidden(true);
		updatePrice();
	}
	
	/**
	 * The image is looked up in the data directory. If it is missing, the saved scan is dropped
	 * and the failure message exits the app when dismissed.
	 */
	boolean showQrCode(String name) {
		String imageName = BaseDB.dataDir + name;
		if (FileCls.exists(imageName)) {
			qrImage.loadFromFile(imageName);
		} 
		else {
			keyData.clearScanPay();
			showMessage("获取二维码失败", exitClick);
		}
		return true;
	}
	
	/** The new order's code and how to pay it. */
	void showPayCode(String name) {
		showQrCode(name);
		// payAmount is set from the reply's token before the image is requested, so the
		// instruction carries the amount to enter.
		String desc = String.format("使用支付宝扫码，然后手工输入付款金额 %s ，付款成功后，回到这里点下面的“完成支付”，会立即解锁购买的课本。", payAmount);
		showPayInstruction(desc);
	}
	
	@Override
	public boolean onMessage(int msgId, String msg) {
		boolean isHandled = false;
		// An empty reply is treated as a connection failure for any request.
		if (msg.equals("")) {
			hideProgress();
			this.showMessage("连接服务器失败", null);
			return true;
		}
		
		// Replies are "|"-separated, with field 0 as the result word.
		String[] values = StrCls.split(msg, "|", 10);
		String result = values[0];
		
		if (msgId == 218) {	// scan code request
			hideProgress();
			
			// A code that is already live is kept; a second 218 reply cannot replace it.
			if (timeoutSeconds > 0) return true;
			
			if (result.equals("fail")) {
				if (values[3].equals("")) {
					this.showMessage("获取二维码失败", null);
				}
				else {
					this.showMessage(values[3], null);
				}
				return true;
			}
			else 
			if (result.equals("success")) {
				SCAN_PAY_INFO scanInfo = new SCAN_PAY_INFO();
				// Success fields: 1 payUrl, 2 product code, 3 amount, 4 amount text, 5 lifetime in
				// seconds, 6 order number, 7 creation time, 8 price option, 9 image file name.
				scanInfo.payUrl = values[1];
				scanInfo.code = values[2];
				scanInfo.amount = StrCls.parseInt(values[3]);
				scanInfo.token = values[4];
				scanInfo.status = StrCls.parseInt(values[5]);
				scanInfo.orderNo = values[6];
				scanInfo.createTime = values[7];
				scanInfo.payTime = "";
				// An id of 0 marks the scan as pending, and the timestamp is local, which together
				// let applySelection and the constructor restore or expire it.
				scanInfo.id = 0;
				scanInfo.timestamp = StrCls.currentTime();
				priceOption = StrCls.parseInt(values[8]);
				scanInfo.name = values[9];
				keyData.saveScanPayInfo(scanInfo);
				
				payAmount = scanInfo.token;
				price = scanInfo.amount;
				updatePrice();
				startTime = scanInfo.timestamp;
				timeoutSeconds = scanInfo.status;
				updateCountdown(timeoutSeconds);
				
				String imageName = BaseDB.dataDir + scanInfo.name;
				if (FileCls.exists(imageName)) {
					showPayCode(scanInfo.name);
				}
				else {
					// the image comes with the client's file request; its answer (209) shows it
					syncClient.downloadFile(scanInfo.name, scanInfo.name, 0, handler);
				}
			}
			else {
				this.showMessage("获取二维码失败", null);
				return true;
			}
		}
		else 
		if (msgId == 209) {	// file download: the code image of the pending order
			SCAN_PAY_INFO scanInfo = keyData.getScanPayInfo();
			// Only the download matching the pending scan's image is handled; a download for
			// another name returns false.
			if (scanInfo == null || !values[1].equals(scanInfo.name))
				return false;
			if (result.equals("success"))
				showPayCode(scanInfo.name);
			else
				this.showMessage("获取二维码失败", null);
			return true;
		}
		else 
		if (msgId == 219) {	// payment verification
			if (result.equals("fail")) {
				if (values[3].equals("")) {
					this.showMessage("注册失败", null);
				}
				else {
					this.showMessage(values[3], null);
				}
				hideProgress();
				completeCountdown = 30;
				return true;
			}
			else 
			if (result.equals("wait")) {
				// The retry delay comes from field 1; a missing or non-positive value becomes 30
				// seconds.
				int seconds = StrCls.parseInt(values[1], 30);
				if (seconds <= 0) seconds = 30;
				
				pollCount++;
				// After a confirmation, pollCount is 0: the first "wait" raises it to 1 and
				// schedules one retry, and a second "wait" raises it to 2, which stops retrying
				// and starts the lockout.
				if (pollCount >= 2) {
					this.showMessage("未找到您的付款记录，如果您已付款，请等两分钟再重试。如果超过时限可请联系QQ客服:100000000，并把付款截图发给客服，我们会为您解锁课本。", null);
					hideProgress();
					completeCountdown = 30;
				}
				else {
					new fsTimer(seconds*1000, false, pollClick);
				}
				return true;
			}
			else 
			if (result.equals("success")) {
				int payType = StrCls.parseInt(values[1]);
				int serviceRight = StrCls.parseInt(values[2]);
				String payUrl = values[3];

				// Only pay type 3 registers the device; any other type counts as a failed
				// registration.
				if (payType == 3) {	//扫码购买
					registerDevice(payUrl, serviceRight);
				}
				else {
					this.showMessage("注册失败", null);
					completeCountdown = 30;
				}
				hideProgress();
			}
			else {
				hideProgress();
				this.showMessage("注册失败", null);
				completeCountdown = 30;
				return true;
			}
		}
		else 
		if (msgId == 220) {	// unbind
			this.hideProgress();
			if (result.equals("success")) {
				// A successful unbind stores an order with right 0 and drops the saved scan before
				// exiting.
				keyData.saveOrder(3, 0, "");
				keyData.clearScanPay();
				this.showMessage("解除绑定成功", exitClick);
			}
			else 
			if (result.equals("fail")) {
				this.showMessage("解绑失败", null);
			}
			else {
				// A result other than success or fail is shown to the user as its own text.
				this.showMessage(result, null);
			}
		}
		else 
		if (msgId == 221) {	// restore purchase
			this.hideProgress();
			if (result.equals("success")) {
				// Restore success fields: 1 service right, 2 payUrl.
				int serviceRight = StrCls.parseInt(values[1]);
				String payUrl = values[2];
				
				registerDevice(payUrl, serviceRight);
			}
			else 
			if (result.equals("fail")) {
				this.showMessage("恢复购买失败", null);
			}
			else {
				this.showMessage(result, null);
			}
		}
		
		return isHandled;
	}

	void pollMessage() {
		if (!isClosed)
			msgQueue.getMessage();
	}
	
	void registerDevice(String payUrl, int serviceRight) {
		// Only rights from 0 to 8191 are accepted. The order is saved as type 3, and the scan
		// record is given id 10 so that it no longer counts as pending. A record is created if
		// none was saved.
		if (serviceRight >= 0 && serviceRight < 8192) {
			keyData.saveOrder(3, serviceRight, payUrl);

			SCAN_PAY_INFO scanInfo = keyData.getScanPayInfo();
			if (scanInfo == null) {
				scanInfo = new SCAN_PAY_INFO();
			}
			scanInfo.payUrl = payUrl;
			scanInfo.payTime = "";
			scanInfo.id = 10;
			keyData.saveScanPayInfo(scanInfo);
			this.showMessage("注册成功", exitClick);
		}
		else {
			this.showMessage("注册失败", null);
		}
	}
	
	/**
	 * Does nothing without a saved scan. Otherwise it sends the scan's payUrl with the current
	 * right, the contact fields (possibly empty when triggered by expiry or at startup) and both
	 * counters, and the reply arrives as 219.
	 */
	void submitPayInfo() {
		SCAN_PAY_INFO scanInfo = keyData.getScanPayInfo();
		if (scanInfo != null) {
			String contactType = qqCheckBox.checked ? "QQ" : (phoneCheckBox.checked ? "Phone" : "Email");
			String contact = contactEdit.getText().trim();
			int serviceRight = keyData.getServiceRight();
			syncClient.sendPayComplete(scanInfo.payUrl, serviceRight, contactType, contact, verifyCount, pollCount, handler);
		}
	}
	
}
