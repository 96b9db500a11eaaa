/*
 * Resets an account password by phone number: one button asks the server to send an SMS code, and
 * another posts that code with the new password. Each button validates its fields, makes itself
 * unclickable and starts an OkHttp call. The callbacks run on a worker thread and post every UI
 * change back with runOnUiThread. A successful code request starts a one-second Handler countdown
 * on the send button, which onDestroy cancels. A successful reset saves the phone number to the
 * "playownmoney" preferences and closes the screen.
 */
package com.prinevik.app.duotaojin;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    EditText editCodeNum;
    EditText editPassword;
    EditText editPhoneNum;
    Button btnReset;
    Button btnSendCode;

    private static final int DELAY_MILLIS = 1000; // 定时器的间隔时间
    /**
     * Changed only by taskHandler Runnables on the main thread, and reset to 60 on every
     * successful send.
     */
    private int verifyCodeCountdown = 60; // 验证码倒计时
    protected Handler taskHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        editCodeNum = findViewById(R.id.resetpass_edit_codenum);
        editPassword = findViewById(R.id.resetpass_edit_password);
        editPhoneNum = findViewById(R.id.resetpass_edit_phonenum);
        btnReset = findViewById(R.id.resetpass_btn_reset);
        btnSendCode = findViewById(R.id.resetpass_btn_send_code);

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the trimmed length is tested, so any input of 11 or more characters passes.
                if (editPhoneNum.getText().toString().trim().length() < 11) {
                    Toast.makeText(ResetPasswordActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Kept unclickable until the sendCode callbacks or the end of the countdown turn
                // it back on.
                btnSendCode.setClickable(false);
                sendCode();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failure. With a single password field, there is no
                // repeat comparison here.
                if (editPhoneNum.getText().toString().trim().length() < 11) {
                    Toast.makeText(ResetPasswordActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editCodeNum.getText().toString().trim().length() < 1) {
                    Toast.makeText(ResetPasswordActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editPassword.getText().toString().trim().length() < 1) {
                    Toast.makeText(ResetPasswordActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stays unclickable until a callback in resetPassword answers.
                btnReset.setClickable(false);
                resetPassword();
            }
        });
    }

    /*重置密码*/
    protected void resetPassword() {
        OkHttpClient client = new OkHttpClient();
        String server_host = "http://api.example/";
        // The single password is sent as both password and repassword, together with mobile and
        // code, as a form post to Home/Login/resetPass.
        Request request = new Request.Builder().url(server_host + "Home/Login/resetPass").post(new FormBody.Builder().add("mobile", editPhoneNum.getText().toString().trim()).add("password", editPassword.getText().toString().trim()).add("repassword", editPassword.getText().toString().trim()).add("code", editCodeNum.getText().toString().trim()).build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i("resetpass", "resetpass-网络请求失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure re-enables the button for a retry, with no message.
                        btnReset.setClickable(true);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                Log.i("resetpass", "resetpass-网络请求成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any response re-enables the button before the body is parsed.
                        btnReset.setClickable(true);
                    }
                });
                final JSONObject jsonObject;
                // Read on the worker thread because reading blocks. A body that is not JSON goes
                // to the outer catch and leaves the screen unchanged.
                String responseData = response.body().string();

                try {
                    jsonObject = new JSONObject(responseData);
                    Log.i("resetpass", jsonObject.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On status 1, stores the phone number, removes any stored
                                // password, sets regSuccess and closes the screen. Otherwise the
                                // server's msg is toasted.
                                if (jsonObject.getInt("status") == 1) {
                                    SharedPreferences.Editor editor = getSharedPreferences("playownmoney", MODE_PRIVATE).edit();
                                    editor.putString("phonenum", editPhoneNum.getText().toString().trim());
                                    editor.remove("password");
                                    editor.putBoolean("regSuccess", true);
                                    editor.apply();

                                    finish();
                                } else {
                                    btnReset.setClickable(true);
                                    Toast.makeText(ResetPasswordActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ea) {

                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
    }

    /*倒计时*/
    public void showVerifySuccess() {
        verifyCodeCountdown = 60;
        btnSendCode.setClickable(false);
        // The first tick, one second in, shows 60. After sixty decrements, the 61st tick, about 61
        // seconds in, sees 0, re-enables the button and stops rescheduling.
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (verifyCodeCountdown == 0) {
                    btnSendCode.setClickable(true);
                    btnSendCode.setText("点击重新发送");
                    return;
                }
                btnSendCode.setText(verifyCodeCountdown + "秒后重新发送");
                verifyCodeCountdown--;
                taskHandler.postDelayed(this, DELAY_MILLIS);
            }
        }, DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removes all pending countdown Runnables so none runs after the activity is gone.
        taskHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /*发送验证码*/
    protected void sendCode() {
        OkHttpClient client = new OkHttpClient();
        String server_host = "http://api.example/";
        // Same SMS endpoint as registration, but type=findpwd asks for a password-reset code. The
        // phone number is URL-encoded into the query.
        Request request = new Request.Builder().url(server_host + "Home/Login/sendSms?mobile=" + Uri.encode(editPhoneNum.getText().toString().trim()) + "&type=findpwd").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i("resetpass", "sendCode-网络请求失败" + e.getLocalizedMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure re-enables the button without a message.
                        btnSendCode.setClickable(true);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                Log.i("resetpass", "sendCode-网络请求成功");
                final JSONObject jsonObject;
                // Parsed here on the worker thread, so a body that is not JSON reaches the outer
                // catch, which re-enables the button on the UI thread.
                String responseData = response.body().string();
                try {
                    jsonObject = new JSONObject(responseData);
                    Log.i("resetpass", jsonObject.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any status other than 1 re-enables the button and toasts msg. A
                                // missing status or msg key ends in the inner catch with no change
                                // on screen.
                                if (jsonObject.getInt("status") == 1) {
                                    showVerifySuccess();
                                } else {
                                    btnSendCode.setClickable(true);
                                    Toast.makeText(ResetPasswordActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ea) {
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSendCode.setClickable(true);
                        }
                    });
                }
            }
        });
    }
}
