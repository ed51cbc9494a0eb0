/*
 * Two status strings from an SMS state query, fixed at construction; tests expect smsState values
 * like SUCCESS or SENDING and verifyState as the text true or false.
 */
package cn.bmob.v3.datatype;

/**
 * 短信的发送状态和验证状态
 */
public class BmobSmsState {
	private final String smsState;
	private final String verifyState;

	public BmobSmsState(String smsState, String verifyState) {
		this.smsState = smsState;
		this.verifyState = verifyState;
	}

	public String getSmsState() {
		return smsState;
	}

	public String getVerifyState() {
		return verifyState;
	}
}
