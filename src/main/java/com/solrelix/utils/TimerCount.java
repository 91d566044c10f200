package com.solrelix.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Countdown that keeps a verification-code button disabled and shows the seconds left. It restores
 * the button when the count finishes or when Reset is called.
 */
public class TimerCount extends CountDownTimer {
	private Button btn ;
	
	public TimerCount(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval) ;
	}

	/**
	 * This is the only constructor that sets btn, which the callbacks below use.
	 */
	public TimerCount(long millisInFuture, long countDownInterval, Button btn) {
		super(millisInFuture, countDownInterval) ;
		this.btn = btn ;
		btn.setText("获取验证码") ;
		btn.setClickable(true) ;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		
		btn.setClickable(false) ;
		// Whole seconds, truncated, so 2999 ms shows "2".
		btn.setText((millisUntilFinished / 1000) + "秒后重新获取") ;

	}

	@Override
	public void onFinish() {
		btn.setClickable(true);
		btn.setText("获取验证码");

	}
	
	public void Reset() {
		btn.setClickable(true);
		btn.setText("获取验证码");
	}

}
