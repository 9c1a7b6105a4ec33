/*
 * Shows a registration screen where the user enters an order number or a 64-character code to
 * unlock the app, and reports each step in message popups. Button listeners start the work:
 * registerListener either clears the registration, decodes a 64-character code locally or sends an
 * order query through syncClient. Replies come back as handler messages to onMessage, which either
 * schedules another query through pollOrderListener or calls activateRegistration. The saved "SN"
 * system string and the queryAttempts and waitCount counters are shared by the register click, the
 * retry timer and the reply handler, while a repeating one-second timer keeps the status light and
 * the DNS button in step with syncClient.connected.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsTimer;

public class AboutDialog extends BaseDialog {
	public AboutDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		super(context, resources, handler, rect);
		// The design height keeps the screen's aspect ratio at a fixed width of 640; e.g. a 1080
		// by 1920 screen gives 640 * 1920 / 1080 = 1137 after truncation.
		int height = (int)(640.0f * screen.height / screen.width);
		setDesignSize(640, height);

		setBackgroundImage("word_back.png");

		addImage("ch_youle_title.png", frame.x, frame.y - 350, 400, 100);
		addImage("subtitle.png", frame.x, frame.y - 280, 500, 60);
		addText("V " + GlobalCache.getVersionName(), makeRect(frame.x, frame.y - 230, 150, 50), Color.BLACK, titleSize, Color.WHITE);

		String bundleCode = keyData.getBundleCode();
		addText("ID:" + bundleCode, makeRect(frame.x - 40, frame.y - 150, 510, 50), Color.BLACK, 20, Color.WHITE);
		createButton("复制", 580, frame.y - 150, 100, 60, "button_n.png", "button_p.png", copyListener);

		addText("订单号", makeRect(90, frame.y - 50, 150, 50), Color.BLACK, titleSize, Color.WHITE);
		snEdit = new fsEdit(makeRect(frame.x, frame.y - 50, 410, 50), context, "edit.png",
				GlobalCache.keyBoard);
		snEdit.onClick = snInputListener;
		addChild(snEdit);
		// Restores the last saved number so an earlier attempt or registration shows again when
		// the dialog reopens.
		String snText = database.getSystemString("SN", "");
		snEdit.setText(snText);
		pasteButton = createButton("粘贴", 580, frame.y - 50, 100, 60, "button_n.png", "button_p.png", pasteListener);

		registerButton = createButton("注册", frame.x, frame.y + 50, 210, 80, "button_n.png", "button_p.png", registerListener);
		statusLight = addImage("light_garay.png", frame.x - 150, frame.y + 50, 39, 39);
		// Repeats every second to refresh the status light through lightTimerListener; the timer
		// is not stored in a field.
		new fsTimer(1000, true, lightTimerListener);

		String dnsName = syncClient.getActiveDns();
		// The button's label is itself the chosen DNS name, which dnsToggleListener cycles and
		// backListener writes out.
		dnsButton = createButton(dnsName, frame.x, frame.y + 150, 210, 80, "button_n.png", "button_p.png", dnsToggleListener);
		dnsButton.setChecked(true);
		createButton("进入淘宝店铺", frame.x - 150, screen.getBottom() - 80, 210, 80, "button_n.png", "button_p.png", openShopConfirmListener);
		backButton = createButton("返回", frame.x + 150, screen.getBottom() - 80, 210, 80, "button_n.png", "button_p.png", backListener);
		
		addLabel("      感谢您对我们的支持，如果您有建议或意见可以联系", 30, frame.y + 220, 600, 180);
		addLabel("QQ客服：123456789。", 30, frame.y + 250, 600, 180);
		GlobalCache.keyBoard.refreshKeys(fsKeyBoard.MODE_SYMBOL);
		// With a saved number, the keyboard and the paste button start disabled; tapping the edit
		// field turns paste back on through snInputListener.
		if (snEdit.getText().equals("")) {
			GlobalCache.keyBoard.enabled = true;
			pasteButton.enabled = true;
		} else {
			GlobalCache.keyBoard.enabled = false;
			pasteButton.enabled = false;
		}
		addChild(GlobalCache.keyBoard);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The keyboard lives in GlobalCache and is shared, so it is hidden here before the dialog
		// handles Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalCache.keyBoard.enabled = false;
			GlobalCache.keyBoard.visible = false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMessage(int msgId, String data) {
		// Message 212 carries either a service id or an unbind result, and 215 carries a
		// '|'-separated order status; any other id returns false as unhandled.
		if (msgId != 212) {
			if (msgId == 215) {
				// 自动延时查询账单
				if (data.equals("")) {
					hideProgress();
					showMessage("连接服务器失败", null);
					return true;
				} else {
					// Reply fields: the status comes first. For 'wait' the next field is a retry
					// interval in seconds. For 'success' the fields are pay type, service id,
					// order URL and extra info. For 'fail' a message sits in the fourth slot.
					String[] fields = StrCls.split(data, "|", 10);
					if (fields[0].equals("fail")) {
						hideProgress();
						if (StrCls.isEmpty(fields[3])) {
							showMessage("注册失败", null);
						} else {
							showMessage(fields[3], null);
						}
						return true;
					} else if (fields[0].equals("wait")) {
						// A non-positive interval also becomes 30 seconds, the same default passed
						// to parseInt.
						int interval = StrCls.parseInt(fields[1], 30);
						if (interval <= 0) {
							interval = 30;
						}
						// waitCount restarts at 0 on each register click, so the first 'wait'
						// reply schedules one retry and the second gives up; e.g. an interval of
						// 20 means a single retry after 20000 ms.
						this.waitCount++;
						if (this.waitCount >= 2) {
							hideProgress();
							showMessage("未找到您的付款记录，如果您已付款，请等两分钟再重试。也可以请联系淘宝客服帮您处理。", null);
						} else {
							new fsTimer(interval * 1000, false, pollOrderListener);
						}
						return true;
					} else {
						hideProgress();
						if (fields[0].equals("success")) {
							int payType = StrCls.parseInt(fields[1]);
							int serviceId = StrCls.parseInt(fields[2]);
							this.orderUrl = fields[3];
							this.extraInfo = fields[4];
							// Only pay type 3 counts as paid; any other type shows the unpaid
							// notice.
							if (payType == 3) {
								activateRegistration(this.snEdit.getText(), serviceId);
							} else {
								showMessage("您未付款，请到淘宝店铺付款，如有问题可联系QQ客服", null);
							}
						} else {
							showMessage("注册失败", null);
							return true;
						}
					}
				}
			}
			return false;
		} else {
			hideProgress();
			// '000000' is the unbind code sent by registerListener, so here a non-empty reply
			// means unbinding succeeded and confirming the popup exits.
			if (snEdit.getText().equals("000000")) {
				if (data.equals("")) {
					showMessage("操作失败", null);
				} else {
					showMessage("解除绑定成功", exitListener );
				}
			} else if (data.equals("")) {
				showMessage("注册失败", null);
			} else {
				int serviceId = StrCls.parseInt(data);
				activateRegistration(snEdit.getText(), serviceId);
			}
		}
		return true;
	}

	/**
	 * Accepts service ids from 0 to 8191 (below 0x2000). It saves the order with state 1, stores
	 * the number as "SN" and gives exitListener to the success popup.
	 */
	void activateRegistration(String sn, int serviceId) {
		if (serviceId < 0 || serviceId >= 0x2000) {
			showMessage("注册失败", null);
		} else {
			keyData.saveOrder(1, serviceId, sn);
			database.setSystemString("SN", sn);
			showMessage("注册成功", exitListener);
		}
	}
	
	/**
	 * Resets the order to state 0 and clears the saved number before the unbind request is sent.
	 */
	void clearRegistration() {
		keyData.saveOrder(0, 0, "");
		database.setSystemString("SN", "");
	}
	
	/**
	 * The code is decrypted with this device's bundle code and must split into exactly three
	 * comma-separated fields: the second is the service id and the third the number kept in the
	 * order.
	 */
	void activateFromCode(String serialNumber) {
		String bundleCode = keyData.getBundleCode();
		String key = StrCls.decrypt(serialNumber, bundleCode, true);
		String[] fields = StrCls.split(key, ",");
		if (fields.length != 3) {
			showMessage("注册失败", null);
			return;
		}
		int serviceId = StrCls.parseInt(fields[1]);
		if (serviceId < 0 || serviceId >= 0x2000) {
			showMessage("注册失败", null);
		} else {
			String sn = fields[2];
			keyData.saveOrder(1, serviceId, sn);
			// "SN" keeps the full 64-character code, while the order keeps the decoded third
			// field.
			database.setSystemString("SN", serialNumber);
			showMessage("注册成功", exitListener);
		}
	}
	
	/**
	 * Called by the one-shot retry timer from onMessage. It re-reads the number that
	 * registerListener saved and sends no query when none is stored.
	 */
	View.OnClickListener pollOrderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String sn = database.getSystemString("SN", "");
				if (sn.length() > 0) {
					syncClient.sendOrder2(sn, queryAttempts, waitCount, handler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Cycles DNS1 to DNS2 to DNS3 and back to DNS1, and any other label restarts at DNS1. The back
	 * button's label then shows whether the pick differs from the active DNS.
	 */
	View.OnClickListener dnsToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String dnsName = dnsButton.text;
				if (dnsName.equals("DNS1")) {
					dnsName = "DNS2";
				} else if (dnsName.equals("DNS2")) {
					dnsName = "DNS3";
				} else {
					dnsName = "DNS1";
				}
				dnsButton.text = dnsName;
				if (!dnsName.equals(syncClient.getActiveDns())) {
					backButton.text = "更新DNS";
				} else {
					backButton.text = "关闭";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A pending DNS change is written to user.ini under System/activeDDNS, and then
				// the process ends.
				if (backButton.text.equals("更新DNS")) {
					String iniFile = BaseDB.dataDir + "user.ini";
					FileCls.writeIni(iniFile, "System", "activeDDNS", dnsButton.text);
					System.exit(0);
				} else {
					GlobalCache.keyBoard.visible = false;
					closeDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Asks for confirmation first; only accepting the popup runs openShopListener.
	 */
	View.OnClickListener openShopConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String noticeText = "您现在要进入我们的淘宝店铺吗？\r\n拍了宝贝然后付款后，回到这里输入订单号注册才能解锁。如有问题请联系店铺客服，请忽随意退款，请忽重复拍。";
				showMessage("确认", noticeText , openShopListener, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener openShopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A shop URL saved in the database overrides the built-in GlobalCache.shopUrl.
				String url = database.getSystemString("taobaoUrl", "");
				if (!StrCls.isEmpty(url)) {
					sendMessage(handler, GlobalCache.msgOpenUrl, url);
				} else {
					sendMessage(handler, GlobalCache.msgOpenUrl, GlobalCache.shopUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener copyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				sendMessage(handler, GlobalCache.msgCopyText, keyData.getBundleCode());
				showToast("复制成功");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener snInputListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				pasteButton.enabled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Input is trimmed and filtered before the checks, and the field shows the
				// filtered text. '000000' unbinds, exactly 64 characters is decoded locally, 6 to
				// 32 characters is queried online, and anything else is rejected; e.g. 5 or 40
				// characters shows the input error.
				String serialNumber = snEdit.getText().trim();
				serialNumber = database.filterSn(serialNumber);
				snEdit.setText(serialNumber);
				if (serialNumber.equals("000000")) {
					clearRegistration();
					syncClient.sendRegister(serialNumber, handler);
					return;
				}
				if (serialNumber.length() == 64) {
					activateFromCode(serialNumber);
				} else if (serialNumber.length() < 6 || serialNumber.length() > 32) {
					showMessage("输入有误", null);
				} else {
					// queryAttempts grows across clicks while waitCount restarts. The number is
					// saved before the query because pollOrderListener reads it back from the
					// database.
					queryAttempts++;
					waitCount = 0;
					database.setSystemString("SN", serialNumber);
					showProgress("正在验证淘宝订单...", 100, makeRect(frame.x, frame.y, 300, 80));
					syncClient.sendOrder2(serialNumber, queryAttempts, waitCount, handler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener pasteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {// 粘贴点击
			try {
				// Clearing userId lets PollSerialTask tell when the clipboard reply has arrived.
				GlobalCache.userId = "";
				sendMessage(handler, GlobalCache.msgReadClipboard, "");
				pasteButton.enabled = false;
				GlobalCache.keyBoard.enabled = false;

				PollSerialTask task = new AboutDialog.PollSerialTask();
				new Thread(task).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Waits up to about one second (50 checks, 20 ms apart) for the clipboard read to fill
	 * GlobalCache.userId. A value equal to this device's bundle code is ignored, so pasting back
	 * the copied ID leaves the order field unchanged.
	 */
	class PollSerialTask implements Runnable {
		public PollSerialTask() {
		}

		public void run() {
			int i = 0;
			try {
				while (i < 50) {
					Thread.sleep(20);
					if (!GlobalCache.userId.equals("")) {
						if (!GlobalCache.userId.equals(keyData.getBundleCode())) {
							snEdit.setText(GlobalCache.userId);
							GlobalCache.keyBoard.text = GlobalCache.userId;
						}
						break;
					}
					i++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	View.OnClickListener lightTimerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The light is green when syncClient reports a connection and light_garay
				// otherwise, and the DNS button's checked state follows it.
				if (syncClient.connected) {
					statusLight.show(resources, "light_green.png");
					dnsButton.setChecked(true);
				} else {
					statusLight.show(resources, "light_garay.png");
					dnsButton.setChecked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens the order URL kept from the last 'success' reply, if there is one.
	 */
	View.OnClickListener openOrderUrlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!StrCls.isEmpty(orderUrl)) {
					sendMessage(handler, GlobalCache.msgOpenUrl, orderUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	SyncClient syncClient = GlobalCache.syncClient;
	fsEdit snEdit;
	fsImage statusLight = null;
	fsButton pasteButton;
	fsButton registerButton;
	fsButton dnsButton;
	fsButton backButton;
	LocalDatabase database = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
	/**
	 * queryAttempts counts register clicks that sent an order query; waitCount counts 'wait'
	 * replies since the last such click.
	 */
	int queryAttempts = 0;
	int waitCount = 0;
	String orderUrl;
	String extraInfo;
}
