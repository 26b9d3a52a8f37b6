package mypass.datasource;

/**
 * The app's own account as DBController.getAppAccount reads it: the username, the login type
 * (1 password, 2 fingerprint) and the encrypted security question and answer.
 */
public class AppAccount {

    private String username;
    private int loginType;
    private String encryptedQuestion;
    private String encryptedAnswer;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getEncryptedQuestion() {
        return encryptedQuestion;
    }

    public void setEncryptedQuestion(String encryptedQuestion) {
        this.encryptedQuestion = encryptedQuestion;
    }

    public String getEncryptedAnswer() {
        return encryptedAnswer;
    }

    public void setEncryptedAnswer(String encryptedAnswer) {
        this.encryptedAnswer = encryptedAnswer;
    }
}
