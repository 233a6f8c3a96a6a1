/*
 * Holds one question and answer pair for display, together with how many lines the answer may show
 * and whether it is expanded.
 */
package com.cyvolix.chorus.model;

import java.io.Serializable;

public class FAQ implements Serializable {
    private String question;
    private String answer;
    private int maxLines;
    private boolean isExpanded;

    public FAQ(String question,String answer){
        this.question = question;
        this.answer = answer;
        // New entries start collapsed, with a limit of 16 lines.
        maxLines = 16;
        isExpanded = false;
    }
    /**
     * Copies all four fields, so expanding or resizing the copy leaves the source unchanged.
     */
    public FAQ(FAQ faq){
        this.question = faq.question;
        this.answer = faq.answer;
        this.maxLines = faq.maxLines;
        this.isExpanded = faq.isExpanded;
    }

    public String getAnswer(){
        return answer;
    }

    public String getQuestion(){
        return question;
    }

    public int getMaxLines(){
        return maxLines;
    }

    public boolean isExpanded(){
        return isExpanded;
    }

    public void setAnswer(String answer){
        this.answer = answer;
    }

    public void setQuestion(String question){
        this.question = question;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setExpanded(boolean isExpanded){
        this.isExpanded = isExpanded;
    }
}
