/*
 * Holds which of eleven languages are flagged in a 16-bit field, filled by initWith2ByteString
 * from the binary text that CommonUtils.getBinaryForStringData returns.
 */
package com.pellalia.nprotocol;

public class Languages {

    public Languages() {

    }

    public boolean korean;
    public boolean english;
    public boolean chinese;
    public boolean portuguese;
    public boolean spanish;
    public boolean taiwanese;
    public boolean turkish;
    public boolean russian;
    public boolean frensh;
    public boolean japanese;
    public boolean hindi;

    /**
     * Needs binary text of at least 16 chars, or charAt throws. Index 15 is korean, index 14
     * english, and so on down to index 5 for hindi, so the first five chars are never read; e.g.
     * text ending in 0011 sets korean and english and clears chinese and portuguese.
     */
    public static Languages initWith2ByteString(String data) {
        Languages languages = new Languages();

        String languageBinaryString = CommonUtils.getBinaryForStringData(data, 16);

        // Flags are read from the last bit backwards
        int counter = 15;

        languages.korean = languageBinaryString.charAt(counter--) == '1';
        languages.english = languageBinaryString.charAt(counter--) == '1';
        languages.chinese = languageBinaryString.charAt(counter--) == '1';
        languages.portuguese = languageBinaryString.charAt(counter--) == '1';
        languages.spanish = languageBinaryString.charAt(counter--) == '1';
        languages.taiwanese = languageBinaryString.charAt(counter--) == '1';
        languages.turkish = languageBinaryString.charAt(counter--) == '1';
        languages.russian = languageBinaryString.charAt(counter--) == '1';
        languages.frensh = languageBinaryString.charAt(counter--) == '1';
        languages.japanese = languageBinaryString.charAt(counter--) == '1';
        languages.hindi = languageBinaryString.charAt(counter--) == '1';
        return languages;
    }

    @Override
    public String toString() {
        return "Languages [korean=" + korean + ", english=" + english
                + ", chinese=" + chinese + ", portuguese=" + portuguese
                + ", spanish=" + spanish + ", taiwanese=" + taiwanese
                + ", turkish=" + turkish + ", russian=" + russian + ", frensh="
                + frensh + ", japanese=" + japanese + ", hindi=" + hindi + "]";
    }

}
