/*
 * Theme settings from the "NavigationStyles" JSON block: background and text colors in normal and
 * highlighted states, a CSS snippet, a GA code, a quiz theme, a zone string and a tab-navigation
 * flag. The color getters fall back to "white" or "black" when the stored value is empty, and the
 * no-argument constructor seeds those same values. Gson then overwrites whichever keys the JSON
 * contains.
 */
package de.sytalin.basicapp.model;

import com.google.gson.annotations.SerializedName;

public class NavigationStyles {

    @SerializedName("GACode")
    private String gaCode;

    @SerializedName("QuizColorTheme")
    private String quizColorTheme;

    @SerializedName("BackgroundColor")
    private String backgroundColor;

    @SerializedName("ListBackgroundColor")
    private String listBackgroundColor;

    @SerializedName("TextColor")
    private String textColor;

    @SerializedName("TextColorHighlight")
    private String textColorHighlight;

    @SerializedName("BackgroundColorHighlight")
    private String backgroundColorHighlight;

    @SerializedName("CssHTML")
    private String cssHTML;

    @SerializedName("DFPZone")
    private String dfpZone;

    @SerializedName("Androidtabnavigation")
    private boolean androidtabnavigation;


    public NavigationStyles() {
        // The constructor's argument order differs from the field order. This sets a white
        // background, black text, white highlighted text, a black highlighted background and a
        // white list background. gaCode and quizColorTheme stay null.
        this("white", "black", "white", "black", "white", "","",false);
    }

    public NavigationStyles(String backgroundColor, String textColor, String textColorHighlight, String backgroundColorHighlight, String listBackgroundColor, String cssHTML,String dfpZone,boolean androidtabnavigation) {
        this.backgroundColor = backgroundColor;
        this.listBackgroundColor = listBackgroundColor;
        this.textColor = textColor;
        this.textColorHighlight = textColorHighlight;
        this.backgroundColorHighlight = backgroundColorHighlight;
        this.cssHTML = cssHTML;
        this.dfpZone=dfpZone;
        this.androidtabnavigation=androidtabnavigation;
    }

    public String getBackgroundColor() {
        // Unlike the other color getters, this one does not trim. An empty value gives "white",
        // and any other value is returned as stored.
        return backgroundColor.length() == 0 ? "white" : backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getListBackgroundColor() {
        // Emptiness is tested before trimming, so "  " returns "" instead of "white". The same
        // holds for the other trimming color getters.
        return listBackgroundColor.length() == 0 ? "white" : listBackgroundColor.trim();
    }

    public void setListBackgroundColor(String listBackgroundColor) {
        this.listBackgroundColor = listBackgroundColor;
    }

    public String getTextColor() {
        return textColor.length() == 0 ? "black" : textColor.trim();
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackgroundColorHighlight() {
        return backgroundColorHighlight.length() == 0 ? "black" : backgroundColorHighlight.trim();
    }

    public void setBackgroundColorHighlight(String backgroundColorHighlight) {
        this.backgroundColorHighlight = backgroundColorHighlight;
    }

    public String getTextColorHighlight() {
        return textColorHighlight.length() == 0 ? "white" : textColorHighlight.trim();
    }

    public void setTextColorHighlight(String textColorHighlight) {
        this.textColorHighlight = textColorHighlight;
    }

    public String getCssHTML() {
        return cssHTML;
    }

    public void setCssHTML(String cssHTML) {
        this.cssHTML = cssHTML;
    }

    public String getCssSnippetForHtmlContent() {
        // Wraps the CSS in a style element for HTML content, or returns "" so callers can always
        // concatenate the result. Example: "p{color:red}" gives "<style
        // type=\"text/css\">p{color:red}</style>".
        return cssHTML.length()>0?"<style  type=\"text/css\">"+cssHTML+"</style>":"";
    }

    public String getGaCode() {
        return gaCode;
    }

    public void setGaCode(String gaCode) {
        this.gaCode = gaCode;
    }

    public String getQuizColorTheme() {
        return quizColorTheme;
    }

    public void setQuizColorTheme(String quizColorTheme) {
        this.quizColorTheme = quizColorTheme;
    }

    public String getDfpZone() {
        // This is the only getter here that handles a null value, returning "". It also trims the
        // result.
        return dfpZone==null?"":dfpZone.trim();
    }

    public void setDfpZone(String dfpZone) {
        this.dfpZone = dfpZone;
    }

    public boolean isAndroidtabnavigation() {
        return androidtabnavigation;
    }

    public void setAndroidtabnavigation(boolean androidtabnavigation) {
        this.androidtabnavigation = androidtabnavigation;
    }
}
