/*
 * Holds one user's score, uid, sex, nickname and data value.
 */
package unnamed;

public final class ResultInfo {
    public int score;
    public String uid;
    public int sex;
    public String nickName;
    public String dataValue;
}
