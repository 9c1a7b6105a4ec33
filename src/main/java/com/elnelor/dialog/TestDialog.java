package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsTimer;
import com.elnelor.struct.QUEST_INFO;
import com.elnelor.struct.SETUI_INFO;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 练习: the questions of the test item chosen in TestReadyDialog (or, for 重点难点练习, of every item
 * in turn), one at a time, with the answer card below. ExamSet: TestMode shows the time,
 * AutoNext moves on after an answer, QuestionCount is the number of questions.
 */
public class TestDialog extends BaseDialog {
	public TestDialog(Context context, Resources resources, Handler handler, CGRect rect) {
		super(context, resources, handler, rect);

		if (anUtils.isNotTallScreen())
			setDesignSize(640, 853);
		else
		if (anUtils.isTallScreen())
			setDesignSize(640, 1136);
		else
			setDesignSize(640, 960);
		setBackgroundImage("word_back.png");

		// Read once here, so a change of the test mode while the dialog is open is not picked up.
		timed = database.testMode == LocalDatabase.MODE_TIMED;
		SETUI_INFO set = database.getSetItem("ExamSet", "AutoNext");
		autoNext = set != null && set.mode != 0;
		set = database.getSetItem("ExamSet", "QuestionCount");
		String[] counts = StrCls.split(set == null ? "" : set.value, ",");
		// QuestionCount's mode picks one entry of its comma list; a missing setting or a mode past
		// the list's end falls back to the first entry.
		int count = StrCls.parseInt(counts[set != null && set.mode < counts.length ? set.mode : 0], 10);

		String title;
		Random random = new Random();
		if (database.pendingState == LocalDatabase.STATE_TEST) {
			title = "重点难点练习";
			loadMixed(count, random);
		} else {
			title = StrCls.split(database.testInfo.itemNames, "|", 10)[database.testItem];
			database.loadQuestions(database.testItem, count, random, questions);
		}

		int fsBtnW = anUtils.isTallScreen() ? 100 : 80;
		createButton("", fsBtnW / 2, fsBtnW / 2, fsBtnW, fsBtnW, "btn_backhome.png", "btn_backhome.png", backListener);
		addText(title, makeRect(center.x, fsBtnW / 2, 300, 40), Color.BLACK, titleSize, 0);
		timeLabel = addText("", makeRect(530, fsBtnW / 2, 200, 40), Color.BLACK, fontSize, 0);
		addImage("split_line.png", center.x, fsBtnW, 600, 10);
		progressLabel = addText("", makeRect(180, fsBtnW + 50, 300, 50), Color.BLACK, fontSize, -1);
		soundButton = createButton("", 560, fsBtnW + 50, 70, 70, "audio_n.png", "audio_n.png", soundListener);
		contentLabel = addText("", makeRect(center.x, fsBtnW + 130, 600, 70), Color.BLACK, titleSize, 0);

		// the answer card: ten cells a row, at the bottom; previous / next above it
		int h = screen.getHeight();
		// Rows rounded up, and at least one even with no questions: 25 questions give 3 rows, so
		// cardH = 3 * 44 + 10 = 142.
		int rows = Math.max(1, (questions.size() + 9) / 10);
		int cardH = rows * 44 + 10;
		// The card's centre, so its bottom edge sits 10 units above the screen's bottom.
		int cardY = h - 10 - cardH / 2;
		card = new AnsCardView(makeRect(center.x, cardY, 600, cardH), context, rows, 10);
		card.reset(questions.size());
		card.onClick = cardListener;
		addChild(card);
		// Previous and next sit 50 units above the card's top; the option zone ends 50 above them.
		int navY = cardY - cardH / 2 - 50;
		createButton("", 200, navY, 100, 80, "btn_left_n.png", "btn_left_p.png", prevListener);
		createButton("", 440, navY, 100, 80, "btn_right_n.png", "btn_right_p.png", nextListener);

		// options: four text rows, or four pictures two by two
		int top = fsBtnW + 180, zone = navY - 50 - top;
		// Four text rows share the zone, each at most 110 high.
		int rowH = Math.min(110, zone / OPTIONS);
		// Two rows of squares with a 20 gap between them, each side at most 270.
		int side = Math.min(270, (zone - 20) / 2);
		for (int i = 0; i < OPTIONS; i++) {
			int y = top + rowH * i + rowH / 2;
			textOptions[i] = createButton("", center.x, y, 440, rowH - 20, "colorbutton_n.png", "colorbutton_p.png", optionListener);
			textOptions[i].setTag(StrCls.toText(i));
			textMarks[i] = addImage("answer_right.png", center.x + 260, y, 50, 50);
			// Even options go in the left column, odd ones in the right, 20 units apart.
			int x = center.x + (i % 2 == 0 ? -(side / 2 + 10) : side / 2 + 10);
			y = top + (i / 2) * (side + 20) + side / 2;
			pictureOptions[i] = new fsButton(makeRect(x, y, side, side), context);
			pictureOptions[i].onClick = optionListener;
			pictureOptions[i].setTag(StrCls.toText(i));
			addChild(pictureOptions[i]);
			pictureMarks[i] = addImage("answer_right.png", x + side / 2 - 30, y - side / 2 + 30, 50, 50);
		}
		// These share the option area; they are only shown by showResult, which hides the options
		// first.
		scoreLabel = addText("", makeRect(center.x, top + 80, 600, 80), Color.RED, 40, 0);
		detailLabel = addText("", makeRect(center.x, top + 170, 600, 60), Color.BLACK, fontSize, 0);

		startTime = StrCls.getTime();
		// With no questions, finished stays false and the result reads "没有题目".
		if (questions.size() > 0)
			goTo(0);
		else
			showResult();
		// Repeats every 200 ms until closeDialog sets stopped.
		new fsTimer(200, true, tickListener);
	}

	/** 重点难点练习: count questions of every item in turn. */
	void loadMixed(int count, Random random) {
		List<List<QUEST_INFO>> items = new ArrayList<List<QUEST_INFO>>();
		for (int i = 0; i <= LocalDatabase.MAX_ITEM_INDEX; i++) {
			List<QUEST_INFO> list = new ArrayList<QUEST_INFO>();
			// Each item's share is rounded up so the shares reach count, e.g. count 10 over 4
			// items (MAX_ITEM_INDEX 3) asks 3 of each.
			database.loadQuestions(i, (count + LocalDatabase.MAX_ITEM_INDEX) / (LocalDatabase.MAX_ITEM_INDEX + 1), random, list);
			items.add(list);
		}
		// Round robin: the i-th question of every item before any (i+1)-th, so items alternate;
		// stops at count or when no item has an i-th question left.
		for (int i = 0; questions.size() < count; i++) {
			boolean added = false;
			for (int j = 0; j < items.size() && questions.size() < count; j++) {
				if (i < items.get(j).size()) {
					questions.add(items.get(j).get(i));
					added = true;
				}
			}
			if (!added)
				break;
		}
	}

	/** Shows question index: its content, options and, once answered, the marks; plays a listening question. */
	synchronized void goTo(int index) {
		// Out-of-range indexes do nothing: previous on the first, next on the last, or -1 from
		// nextUnanswered.
		if (index < 0 || index >= questions.size())
			return;
		current = index;
		// Any move cancels a pending auto-advance.
		nextAt = 0;
		QUEST_INFO q = questions.get(index);
		card.setSelected(index);
		progressLabel.text = String.format("第 %d/%d 题", index + 1, questions.size());
		contentLabel.text = q.content;
		contentLabel.visible = true;
		scoreLabel.visible = false;
		detailLabel.visible = false;
		boolean pictures = q.type == LocalDatabase.ITEM_LISTEN_PICTURE;
		for (int i = 0; i < OPTIONS; i++) {
			// Fewer than four options hides the unused buttons.
			boolean shown = i < q.options.size();
			textOptions[i].setHidden(pictures || !shown);
			pictureOptions[i].setHidden(!pictures || !shown);
			if (shown && pictures)
				pictureOptions[i].setNormalImage(q.options.get(i));
			else if (shown)
				textOptions[i].text = q.options.get(i);
		}
		showMarks(q);
		boolean listening = q.type == LocalDatabase.ITEM_LISTEN_WORD || pictures;
		soundButton.setHidden(!listening);
		// Stops the previous question's sound before this one plays.
		audio.stop();
		if (listening)
			playSound(q);
	}

	/** answer_right on the right option once answered, answer_error on a wrong pick. */
	void showMarks(QUEST_INFO q) {
		fsImage[] marks = q.type == LocalDatabase.ITEM_LISTEN_PICTURE ? pictureMarks : textMarks;
		for (int i = 0; i < OPTIONS; i++) {
			// Both mark sets are cleared, so marks from a question of the other kind don't linger.
			textMarks[i].visible = false;
			pictureMarks[i].visible = false;
			if (!q.answered || i >= q.options.size())
				continue;
			String option = q.options.get(i);
			// The right answer is tested first, so a correct pick shows only answer_right.
			if (option.equals(q.answer))
				marks[i].show(resources, "answer_right.png");
			else if (option.equals(q.userAnswer))
				marks[i].show(resources, "answer_error.png");
			else
				continue;
			marks[i].visible = true;
		}
	}

	void playSound(QUEST_INFO q) {
		String[] sound = database.getQuestSound(q);
		if (sound == null)
			return;
		try {
			// A sound that fails to load is logged; the question stays usable without it.
			audio.loadResource(anUtils.getRawId(sound[0]));
			audio.setRange(StrCls.parseInt(sound[1]), StrCls.parseInt(sound[2]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Takes the option as the answer to the current question and marks it, on the card too. */
	synchronized void answer(int option) {
		QUEST_INFO q = questions.get(current);
		// One answer per question; a second tap or an index past the options is ignored.
		if (q.answered || option >= q.options.size())
			return;
		q.userAnswer = q.options.get(option);
		q.answered = true;
		// All or nothing: maxScore for a right answer, else 0.
		q.score = q.userAnswer.equals(q.answer) ? q.maxScore : 0;
		// Card cell state: 1 right, 2 wrong.
		card.setCellState(current, q.score > 0 ? 1 : 2);
		showMarks(q);
		// The last answer ends the test; otherwise with AutoNext the tick moves on one second
		// later.
		if (nextUnanswered() < 0)
			finish();
		else if (autoNext)
			nextAt = StrCls.getTime() + 1000;
	}

	/** The first unanswered question after the current one (going round); -1 when all are answered. */
	int nextUnanswered() {
		// Starts after current and checks current last: with 5 questions and current 3 it checks
		// 4, 0, 1, 2, 3.
		for (int i = 1; i <= questions.size(); i++) {
			int index = (current + i) % questions.size();
			if (!questions.get(index).answered)
				return index;
		}
		return -1;
	}

	void finish() {
		finished = true;
		// Elapsed is frozen here; the tick shows it from now on.
		elapsed = StrCls.getTime() - startTime;
		showResult();
	}

	/** The score: the share of the points won, in percent (rounded). */
	static int scoreOf(List<QUEST_INFO> list) {
		int score = 0, max = 0;
		for (int i = 0; i < list.size(); i++) {
			score += list.get(i).score;
			max += list.get(i).maxScore;
		}
		// Rounds half up: 7 of 9 points gives (700 + 4) / 9 = 78; no points at all gives 0.
		return max == 0 ? 0 : (score * 100 + max / 2) / max;
	}

	synchronized void showResult() {
		int right = 0, wrong = 0;
		for (int i = 0; i < questions.size(); i++) {
			QUEST_INFO q = questions.get(i);
			// Unanswered questions count as neither right nor wrong.
			if (q.answered && q.score > 0)
				right++;
			else if (q.answered)
				wrong++;
		}
		audio.stop();
		progressLabel.text = finished ? "练习完成" : "没有题目";
		contentLabel.visible = false;
		soundButton.setHidden(true);
		for (int i = 0; i < OPTIONS; i++) {
			textOptions[i].setHidden(true);
			pictureOptions[i].setHidden(true);
			textMarks[i].visible = false;
			pictureMarks[i].visible = false;
		}
		scoreLabel.text = String.format("得分：%d 分", scoreOf(questions));
		String detail = String.format("答对 %d 题，答错 %d 题", right, wrong);
		if (timed)
			detail += "，用时 " + formatTime(elapsed);
		detailLabel.text = detail;
		scoreLabel.visible = true;
		detailLabel.visible = true;
	}

	static String formatTime(long ms) {
		long s = ms / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	@Override
	public void closeDialog() {
		// The repeating tick checks stopped and does nothing from now on.
		stopped = true;
		audio.stop();
		super.closeDialog();
	}

	View.OnClickListener tickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (stopped)
				return;
			audio.checkCompletion();
			if (timed)
				timeLabel.text = "用时 " + formatTime(finished ? elapsed : StrCls.getTime() - startTime);
			// nextAt is set in answer and cleared in goTo, both synchronized on the dialog.
			synchronized (TestDialog.this) {
				if (nextAt > 0 && StrCls.getTime() >= nextAt)
					goTo(nextUnanswered());
			}
		}
	};

	View.OnClickListener optionListener = new View.OnClickListener() {
		public void onClick(View v) {
			// No answers once finished.
			if (v != null && !finished)
				answer(StrCls.parseInt(v.getTag().toString()));
		}
	};

	View.OnClickListener cardListener = new View.OnClickListener() {
		public void onClick(View v) {
			goTo(StrCls.parseInt(v.getTag().toString()));
			card.enabled = true;
		}
	};

	View.OnClickListener prevListener = new View.OnClickListener() {
		public void onClick(View v) {
			goTo(current - 1);
		}
	};

	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			goTo(current + 1);
		}
	};

	View.OnClickListener soundListener = new View.OnClickListener() {
		public void onClick(View v) {
			playSound(questions.get(current));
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

	static final int OPTIONS = 4;
	List<QUEST_INFO> questions = new ArrayList<QUEST_INFO>();
	int current;
	boolean timed, autoNext, finished;
	volatile boolean stopped;
	long startTime, elapsed, nextAt;
	AnsCardView card;
	fsLabel timeLabel, progressLabel, contentLabel, scoreLabel, detailLabel;
	fsButton soundButton;
	fsButton[] textOptions = new fsButton[OPTIONS];
	fsButton[] pictureOptions = new fsButton[OPTIONS];
	fsImage[] textMarks = new fsImage[OPTIONS];
	fsImage[] pictureMarks = new fsImage[OPTIONS];
	anAudio audio = new anAudio(context, null);
	LocalDatabase database = GlobalCache.database;
}
