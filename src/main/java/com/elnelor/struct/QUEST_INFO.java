/*
 * Mutable question record holding content, options, the correct and user answers, and score
 * fields.
 */
package com.elnelor.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题信息
 */
public class QUEST_INFO {
    /**
     * 问题类型
     */
    public int type;

    /**
     * 问题内容
     */
    public String content;

    public String word;

    public boolean answered;

    /**
     * 当前问题难度
     */
    public int difficulty;

    public String answer;

    public String userAnswer;

    /**
     * score and maxScore are separate ints, and nothing here keeps score within maxScore.
     */
    public int score;

    public int maxScore;

    public int month;

    /**
     * 问题选项列表
     */
    public List<String> options = new ArrayList<String>();
}
