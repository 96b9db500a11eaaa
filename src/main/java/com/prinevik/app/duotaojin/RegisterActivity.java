/*
 * Registers a phone-number account in three server steps: an SMS code request, a registration form
 * post, and an automatic login with the same credentials. Each button click validates the fields,
 * makes the button unclickable and starts an OkHttp call. Its callbacks run off the UI thread, so
 * every widget change and preference write is posted back with runOnUiThread. A successful code
 * request starts a Handler countdown that shares verifyCodeCountdown and taskHandler, and
 * onDestroy clears it. Registration and login both write to the "playownmoney" preferences, and a
 * successful login finishes the activity.
 */
package com.prinevik.app.duotaojin;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    Button btnSendCode;
    Button btnReg;
    Button btnLogin;
    EditText editPhoneNum;
    EditText editCodeNum;
    EditText editPassword;
    EditText editPasswordRepeat;
    private static final int DELAY_MILLIS = 1000; // 定时器的间隔时间
    /**
     * Read and decremented only by Runnables on taskHandler, and reset to 60 each time a code is
     * sent successfully.
     */
    private int verifyCodeCountdown = 60; // 验证码倒计时
    /**
     * Created while the activity is constructed on the main thread, so the countdown Runnables run
     * there and may touch buttons directly.
     */
    protected Handler taskHandler = new Handler();
    public void setStatusBarTranslucent() {
        // ORs the translucent-status flag into the existing window flags, so flags already set are
        // kept.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | layoutParams.flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        btnSendCode = findViewById(R.id.reg_btn_send_code);
        btnReg = findViewById(R.id.reg_btn_reg);
        btnLogin = findViewById(R.id.reg_btn_login);
        editPhoneNum = findViewById(R.id.reg_edit_phonenum);
        editCodeNum = findViewById(R.id.reg_edit_codenum);
        editPassword = findViewById(R.id.reg_edit_password);
        editPasswordRepeat = findViewById(R.id.reg_edit_password_repeat);

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the trimmed length is checked. Eleven or more characters pass; fewer shows
                // a toast and sends nothing.
                if (editPhoneNum.getText().toString().trim().length() < 11) {
                    Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled before the request so repeated taps cannot start more SMS requests. The
                // callbacks in sendCode turn it back on.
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

        // The login button only closes this screen, returning to whatever started it.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order and stop at the first failure, so one tap shows at most one
                // toast. The two passwords are compared after both are trimmed.
                if (editPhoneNum.getText().toString().trim().length() < 11) {
                    Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editCodeNum.getText().toString().trim().length() < 1) {
                    Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editPassword.getText().toString().trim().length() < 1) {
                    Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!editPassword.getText().toString().trim().equals(editPasswordRepeat.getText().toString().trim())) {
                    Toast.makeText(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stays unclickable until a callback in register answers.
                btnReg.setClickable(false);
                register();
            }
        });
    }

    // 验证码发送成功后开始倒计时
    public void showVerifySuccess() {
        // Reset on every success, so a second successful send restarts the count from 60.
        verifyCodeCountdown = 60;
        btnSendCode.setClickable(false);
        // Each tick reschedules itself. The first tick runs after one second and shows 60, and the
        // sixtieth shows 1. The 61st tick, about 61 seconds in, finds 0, re-enables the button and
        // stops the chain.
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

    /*注册*/
    protected void register() {
        // A new OkHttpClient per call. The request posts mobile, password and code as a form body
        // to Home/Login/reg.
        OkHttpClient client = new OkHttpClient();
        String server_host = "http://api.example/";
        Request request = new Request.Builder().url(server_host + "Home/Login/reg").post(new FormBody.Builder().add("mobile", editPhoneNum.getText().toString().trim()).add("password", editPassword.getText().toString().trim()).add("code", editCodeNum.getText().toString().trim()).build()).build();
        // enqueue returns at once and both callbacks arrive on an OkHttp worker thread, which is
        // why UI work is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i("reg", "register-网络请求失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a network failure the button is re-enabled for a retry, with no
                        // message shown.
                        btnReg.setClickable(true);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                Log.i("reg", "register-网络请求成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any HTTP response, whatever its status code, re-enables the button
                        // before the body is read.
                        btnReg.setClickable(true);
                    }
                });
                final JSONObject jsonObject;
                // The body is read here on the worker thread because reading it blocks; only the
                // parsed object is handed to the UI thread.
                String responseData = response.body().string();

                try {
                    jsonObject = new JSONObject(responseData);
                    Log.i("reg", jsonObject.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Status 1 means success; any other value toasts the server's msg
                                // text. A body that is not JSON, or lacks these keys, ends in a
                                // catch and leaves the screen unchanged.
                                if (jsonObject.getInt("status") == 1) {
                                    // Saves the phone number, removes any stored password and
                                    // marks registration done; apply writes asynchronously.
                                    SharedPreferences.Editor editor = getSharedPreferences("playownmoney", MODE_PRIVATE).edit();
                                    editor.putString("phonenum", editPhoneNum.getText().toString().trim());
                                    editor.remove("password");
                                    editor.putBoolean("regSuccess", true);
                                    // Login then runs with the same trimmed phone number and
                                    // password still in the fields, so the user is signed in
                                    // without a second tap.
                                    editor.apply();

                                    //注册成功后立即登陆
                                    login(editPhoneNum.getText().toString().trim(), editPassword.getText().toString().trim());
                                } else {
                                    btnReg.setClickable(true);
                                    Toast.makeText(RegisterActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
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

    /*登陆*/
    public void login(final String phonenum, final String password) {
        OkHttpClient client = new OkHttpClient();
        String server_host = "http://api.example/";
        // Posts mobile and password to Home/Login/login. On a network failure only a log line is
        // written.
        Request request = new Request.Builder().url(server_host + "Home/Login/login").post(new FormBody.Builder().add("mobile", phonenum).add("password", password).build()).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i("home", "login-网络请求失败");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                Log.i("home", "login-网络请求成功");
                final JSONObject jsonObject;
                String responseData = response.body().string();
                try {
                    jsonObject = new JSONObject(responseData);
                    Log.i("home", jsonObject.toString());
                    // uid 不足5位时左侧补0
                    String uid = jsonObject.optString("uid");
                    // Short uids are left-padded with zeros to five characters. For example, "42"
                    // has length 2, so the loop adds three zeros to give "00042". Uids of five or
                    // more characters are kept as they are, and so are empty ones.
                    int uidLen = uid.length();
                    if (uidLen < 5 && uidLen > 0) {
                        for (int i = 0; i < 5 - uidLen; i++) {
                            uid = "0" + uid;
                        }
                    }
                    // Copied to a final local because uid is reassigned above, and the Runnable
                    // below can only capture effectively final variables.
                    final String fUid = uid;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On status 1, stores isLogin, the padded uid and the phone
                                // number, removes any password and closes the screen. Otherwise
                                // the server's msg is toasted.
                                if (jsonObject.getInt("status") == 1) {
                                    SharedPreferences.Editor editor = getSharedPreferences("playownmoney", MODE_PRIVATE).edit();
                                    editor.putBoolean("isLogin", true);
                                    editor.putString("uid", fUid);
                                    editor.putString("phonenum", phonenum);
                                    editor.remove("password");
                                    editor.apply();

                                    finish();
                                } else {
                                    Toast.makeText(RegisterActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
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

    // 点击发送验证码
    protected void sendCode() {
        OkHttpClient client = new OkHttpClient();
        String server_host = "http://api.example/";
        // A GET request with the phone number URL-encoded into the query, where type=reg asks for
        // a registration code.
        Request request = new Request.Builder().url(server_host + "Home/Login/sendSms?mobile=" + Uri.encode(editPhoneNum.getText().toString().trim()) + "&type=reg").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i("reg", "sendCode-网络请求失败" + e.getLocalizedMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSendCode.setClickable(true);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                Log.i("reg", "sendCode-网络请求成功");
                // The body is read on the worker thread, but parsing happens on the UI thread so
                // its catch can re-enable the button directly.
                final String responseData = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(responseData);
                            Log.i("reg", jsonObject.toString());
                            // Status 1 starts the countdown and keeps the button disabled. Any
                            // other status re-enables it, and status 10 also opens a dialog saying
                            // the number is already registered and should log in.
                            if (jsonObject.getInt("status") == 1) {
                                showVerifySuccess();
                            } else {
                                btnSendCode.setClickable(true);
                                if (jsonObject.getInt("status") == 10) {
                                    showAlertTip("该手机号已注册，请直接登录");
                                }
                            }
                        } catch (Exception e) {
                            btnSendCode.setClickable(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops every pending Runnable, ending the countdown chain so it never touches the buttons
        // of a destroyed activity.
        taskHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void showAlertTip(String tips) {
        // Builds a dialog titled with the given text and one button whose listener is empty, so
        // pressing it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setTitle(tips);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
