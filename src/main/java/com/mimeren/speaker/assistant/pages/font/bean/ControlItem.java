/*
 * Plain holder for one control row's title and subtitle text.
 */
package com.mimeren.speaker.assistant.pages.font.bean;

public class ControlItem {
    public String control_name;
    public String control_sub_title;
}
