package com.github.paolorotolo.appintro.model;

/**
 * Stand-in for AppIntro's slide description (AppIntro 4.2+ is not served; see README): title,
 * description, image and colours of one slide. Only the members this app calls.
 */
public class SliderPage {

    private String title, description, titleTypeface, descTypeface;
    private int imageDrawable, bgColor, titleColor, descColor;

    public void setTitle(String title) { this.title = title; }

    public String getTitleString() { return title; }

    public void setDescription(String description) { this.description = description; }

    public String getDescriptionString() { return description; }

    public String getTitleTypeface() { return titleTypeface; }

    public String getDescTypeface() { return descTypeface; }

    public void setImageDrawable(int imageDrawable) { this.imageDrawable = imageDrawable; }

    public int getImageDrawable() { return imageDrawable; }

    public void setBgColor(int bgColor) { this.bgColor = bgColor; }

    public int getBgColor() { return bgColor; }

    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }

    public int getTitleColor() { return titleColor; }

    public void setDescColor(int descColor) { this.descColor = descColor; }

    public int getDescColor() { return descColor; }
}
