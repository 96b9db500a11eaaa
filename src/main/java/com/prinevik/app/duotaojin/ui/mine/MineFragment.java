/*
 * Runs the account screen: a phone-and-password login form, a logged-in panel with the masked
 * phone and uid, settings actions, and an about section filled from a web service. Login state
 * lives in the private SharedPreferences file playownmoney under isLogin, uid and phonenum. A
 * successful login writes it, the quit action clears isLogin, and updateLoginStatus reads it to
 * choose which panel is visible. The login and about requests run on OkHttp background threads,
 * post their view updates back with runOnUiThread and treat status 1 as success. The about data is
 * written into two parallel sets of TextViews, and each of two copy buttons puts one set's
 * customer-service id on the clipboard.
 */
package com.prinevik.app.duotaojin.ui.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.prinevik.app.duotaojin.MainActivity;
import com.prinevik.app.duotaojin.R;
import com.prinevik.app.duotaojin.RegisterActivity;
import com.prinevik.app.duotaojin.ResetPasswordActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {

    private MineViewModel mViewModel;

    EditText editPhonenum;
    EditText editPassword;
    LinearLayout llSetting;
    ImageView imvHead;
    TextView textName;
    TextView tvPhone;
    TextView tvVersion;
    TextView tvVersionll;
    TextView tvDeveloper;
    TextView tvDeveloperll;
    TextView tvSlogon;
    TextView tvSlogonll;
    TextView tvWechatId;
    TextView tvWechatIdll;
    LinearLayout llLoginRoot;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.mine_fragment, container, false);

        editPhonenum = root.findViewById(R.id.home_edit_phonenum);
        editPassword = root.findViewById(R.id.home_edit_password);
        // llLoginRoot holds the login form and llSetting the logged-in options, and
        // updateLoginStatus always switches them as a pair.
        llLoginRoot = root.findViewById(R.id.mine_ll_login_bg);
        llSetting = root.findViewById(R.id.mine_ll_setting);
        imvHead = root.findViewById(R.id.mine_imv_head);
        // tvPhone is bound to the mine_text_name view and later shows the masked phone and the
        // uid.
        tvPhone = root.findViewById(R.id.mine_text_name);


        root.findViewById(R.id.home_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks use trimmed input. A phone shorter than 11 characters is rejected before
                // the password is looked at, and any non-empty password passes.
                if(editPhonenum.getText().toString().trim().length()<11){
                    Toast.makeText(getActivity(),"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                }else if(editPassword.getText().toString().trim().length()<1){
                    Toast.makeText(getActivity(),"请输入密码",Toast.LENGTH_SHORT).show();
                }else{
                    // The trimmed values are passed on, and login writes them back into the
                    // fields. The success path later reads the phone from that field.
                    login(editPhonenum.getText().toString().trim(),editPassword.getText().toString().trim());
                }
            }
        });
        root.findViewById(R.id.home_btn_forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
            }
        });
        root.findViewById(R.id.home_btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(),RegisterActivity.class));
            }
        });

        // set up
        root.findViewById(R.id.mine_ll_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only isLogin is cleared, while uid and phonenum stay stored, so
                // updateLoginStatus refills the form with the last phone.
                SharedPreferences sp = getActivity().getSharedPreferences("playownmoney", Context.MODE_PRIVATE);
                sp.edit().putBoolean("isLogin",false).apply();
                updateLoginStatus();
            }
        });
        root.findViewById(R.id.mine_ll_resetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
            }
        });

        tvWechatId = root.findViewById(R.id.tv_wechat_id);
        tvDeveloper = root.findViewById(R.id.tv_developer);
        tvSlogon = root.findViewById(R.id.tv_slogon);
        tvVersion = root.findViewById(R.id.tv_version);

        tvWechatIdll = root.findViewById(R.id.tv_wechat_id_ll);
        tvDeveloperll = root.findViewById(R.id.tv_developer_ll);
        tvSlogonll = root.findViewById(R.id.tv_slogon_ll);
        tvVersionll = root.findViewById(R.id.tv_version_ll);

        // The two copy handlers differ only in which TextView they read. Trimming removes the
        // spaces that updateAboutInfo puts around the id.
        root.findViewById(R.id.btn_copy_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager mClipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                String wechatIdText = tvWechatIdll.getText().toString().trim();
                ClipData mClipData = ClipData.newPlainText("wechatId", wechatIdText);
                mClipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(getActivity(),"复制成功!",Toast.LENGTH_SHORT).show();
            }
        });

        Button btnCopy = root.findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager mClipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                String wechatIdText = tvWechatId.getText().toString().trim();
                ClipData mClipData = ClipData.newPlainText("wechatId", wechatIdText);
                mClipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(getActivity(),"复制成功!",Toast.LENGTH_SHORT).show();
            }
        });

        // The about info is fetched each time the view is created, and the about TextViews keep
        // their layout text until the reply arrives.
        getAboutInfo();
        return root;
    }

    /**
     * Posts the phone and password as a form body and handles the reply asynchronously. On status
     * 1 it stores the session and calls MainActivity.showMineFragment; otherwise it shows the
     * server's msg in a toast.
     */
    public void login(final String phonenum, final String password){
        // The success handler reads the phone from editPhonenum rather than from this argument, so
        // the field is set to the value being sent.
        editPhonenum.setText(phonenum);
        editPassword.setText(password);
        // 创建OkHttp
        OkHttpClient okHttpClient = new OkHttpClient();
        // 参数经编码后放入请求体
        FormBody loginBody = new FormBody.Builder()
                .add("mobile", phonenum)
                .add("password", password)
                .build();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url("http://app.example/Home/Login/login")
                .post(loginBody)
                .build();
        // 获取响应回调
        okHttpClient.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A failure is only logged, with no toast or state change.
                Log.i("home","login-网络请求失败");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("home","login-网络请求成功");
                String responseData = response.body().string();
                try{
                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("home",jsonObject.toString());

                    // optString returns an empty string when uid is absent.
                    String uidInit = jsonObject.optString("uid");
                    int uidLen = uidInit.length();
                    // Short uids are left-padded with zeros to five characters. For example "42"
                    // has length 2, so three zeros are added to give "00042". An empty uid, or one
                    // of five or more characters, is kept as it is.
                    if(uidLen<5&&uidLen>0){
                        for(int i=0;i<5-uidLen;i++){
                            uidInit = '0'+uidInit;
                        }
                    }
                    // Copied into a final local so the Runnable below can capture it.
                    final String fUid = uidInit;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(jsonObject.getInt("status")==1){
                                    // requireActivity throws if the fragment is no longer
                                    // attached, unlike the getActivity calls elsewhere.
                                    SharedPreferences.Editor editor = requireActivity().getSharedPreferences("playownmoney", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("isLogin",true);
                                    editor.putString("uid",fUid);
                                    editor.putString("phonenum",editPhonenum.getText().toString().trim());
                                    // Any stored password is removed, so the logged-out form later
                                    // fills the password field with an empty string.
                                    editor.remove("password");
                                    // apply writes to disk asynchronously but updates the
                                    // in-memory preferences at once, so an immediate read sees the
                                    // new values.
                                    editor.apply();


                                    // 显示我的页面
                                    MainActivity mainActivity = (MainActivity)getActivity();
                                    mainActivity.showMineFragment();
                                }else{
                                    // When the status is not 1 the toast shows msg. If msg is
                                    // missing, getString throws and nothing is shown.
                                    Toast.makeText(getActivity(),jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e){
                            }
                        }
                    });
                }catch (Exception e){
                }
            }
        });
    }

    //登录后界面样式变化
    public void updateLoginStatus(){

        // Counts as logged out when the key has never been written.
        SharedPreferences sp = getActivity().getSharedPreferences("playownmoney", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("isLogin",false);
        if(isLogin){
            llLoginRoot.setVisibility(View.GONE);
            llSetting.setVisibility(View.VISIBLE);
            tvPhone.setVisibility(View.VISIBLE);
            imvHead.setVisibility(View.VISIBLE);
            // The fallback "1111" is shown for either value when nothing was stored.
            String phone = sp.getString("phonenum","1111");
            String uid = sp.getString("uid","1111");
            // Only an 11-character phone is masked: characters 3 to 6 become asterisks, so
            // 12345678901 becomes 123****8901. A phone of any other length is shown whole.
            if(phone.length()==11){
                phone = phone.substring(0,3)+"****"+phone.substring(7,phone.length());
            }
            tvPhone.setText("手机号："+phone+"\nUid: "+uid);
        }else{
            // Refills the form from the last stored phone and password, or with empty strings when
            // none are stored.
            String phone = sp.getString("phonenum","");
            String psw = sp.getString("password","");
            editPhonenum.setText(phone);
            editPassword.setText(psw);
            llLoginRoot.setVisibility(View.VISIBLE);
            llSetting.setVisibility(View.GONE);
            tvPhone.setVisibility(View.GONE);
            imvHead.setVisibility(View.GONE);
        }
    }

    /**
     * Each value goes into both the plain view and its ll-suffixed copy so the two stay equal. A
     * missing key throws at that point and leaves the later views unchanged.
     */
    public void updateAboutInfo(JSONObject data){
        try {
            tvDeveloper.setText("开发者："+data.getString("developer"));
            tvDeveloperll.setText("开发者："+data.getString("developer"));
            tvSlogon.setText(data.getString("remark"));
            tvSlogonll.setText(data.getString("remark"));
            tvVersion.setText("版本号："+data.getString("version"));
            tvVersionll.setText("版本号："+data.getString("version"));
            // The id gets a space on each side for display, and the copy handlers trim it back
            // off.
            tvWechatId.setText(" "+data.getString("customer_service")+" ");
            tvWechatIdll.setText(" "+data.getString("customer_service")+" ");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取关于信息
    public void getAboutInfo(){
        // 创建OkHttp
        OkHttpClient okHttpClient = new OkHttpClient();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url("http://app.example/Home/Main/setting")
                .build();
        // 获取响应回调
        okHttpClient.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i("setting","setting-网络请求失败");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is parsed on the OkHttp thread.
                Log.i("main","setting-网络请求成功");
                String responseData = response.body().string();
                try {
                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("setting",jsonObject.toString());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Views are updated only on the UI thread, and a status other than
                                // 1 leaves the about section as it was.
                                if(jsonObject.getInt("status")==1){
                                    updateAboutInfo(jsonObject.getJSONObject("data"));
                                }
                            }catch (Exception e){
                            }
                        }
                    });
                }catch (Exception e){
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(MineViewModel.class);
    }
}
