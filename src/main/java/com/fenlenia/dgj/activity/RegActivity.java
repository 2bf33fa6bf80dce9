/*
 * Runs a two-stage sign-up by phone number. In the first stage the user asks for an SMS code with
 * CheckCode, which on success starts a 60-second TimeCount that locks the code button, and then
 * submits the number and code with CheckUserName. Once the server accepts the code, the number and
 * code rows are hidden and the password, confirm and nickname rows are shown. The same next button
 * then runs RegTask, which registers the account, stores the returned identity and the typed
 * password in loginConfig, saves it and opens MyMainActivity. The next button tells the two stages
 * apart by the visibility of those rows.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.UserAgreement;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.HttpUrlTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.RegexUtil;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegActivity extends ActivitySupport {
    private Button nextStep;
    private RelativeLayout ReLayout_phoneNum, ReLayout_code, ReLayout_password,ReLayout_password_,ReLayout_name;
    private EditText et_phoneNum, et_code, et_password,et_password_,et_name;
    private LinearLayout btn_back;
    /**
     * These values are copied from the inputs on click and read later by the background tasks, so
     * they are fields rather than locals.
     */
    private String phoneNum = "";
    private String password = "";
    private String password_ = "";
    private String inputcode = "";
    private String name = "";
    private Button btn_code;
    /**
     * Countdown that disables the code button after a code is sent. It is created in findView and
     * started only by a successful CheckCode.
     */
    private TimeCount time;

    /**
     * cpd is shared by CheckCode and CheckUserName, and each replaces it in onPreExecute. cpd2
     * belongs to RegTask.
     */
    private CustomProgressDialog cpd, cpd2;
    private DGJApplication dgjApplication;
    private TextView AgreeAgreement;
    private View view_clear;
    private LoginConfig loginConfig;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        dgjApplication = getDGJApplication();
        loginConfig = dgjApplication.getLoginConfig();
        findView();
        init();
    }

    void findView() {
        et_phoneNum = (EditText) findViewById(R.id.register_et_phone);
        view_clear = findViewById(R.id.search_clear);
        et_code = (EditText) findViewById(R.id.register_et_verif);
        et_password = (EditText) findViewById(R.id.register_et_pwd);
        et_password_ = (EditText) findViewById(R.id.register_et_repwd);
        et_name = (EditText) findViewById(R.id.register_et_nickname);
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_code = (Button) findViewById(R.id.register_btn_getverif);
        nextStep = (Button) findViewById(R.id.register_btn_nextStep);
        ReLayout_phoneNum = (RelativeLayout) findViewById(R.id.register_div_account);
        ReLayout_code = (RelativeLayout) findViewById(R.id.register_div_verif);
        ReLayout_password = (RelativeLayout) findViewById(R.id.register_div_pwd);
        ReLayout_password_ = (RelativeLayout) findViewById(R.id.register_div_twopwd);
        ReLayout_name = (RelativeLayout) findViewById(R.id.register_div_nickname);
        AgreeAgreement = (TextView) findViewById(R.id.register_btn_AgreeAgreement);

        // 60000 ms in total with a tick every 1000 ms, so the button counts down through roughly
        // 60 one-second labels.
        time = new TimeCount(60000, 1000);
    }

    void init() {
        // The clear button starts out matching whether the phone field already holds text, and the
        // cursor is moved to the end of that text.
        if(et_phoneNum.getText().toString().length()>0){
            view_clear.setVisibility(View.VISIBLE);
            et_phoneNum.setSelection(et_phoneNum.getText().toString().length());
        }else {
            view_clear.setVisibility(View.GONE);
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.from_left_to_right_in,
                        R.anim.from_left_to_right_out);
            }
        });

        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A tap that AndroidTool.isFastDoubleClick reports as a quick repeat is ignored,
                // so one burst of taps does not start several requests.
                if (AndroidTool.isFastDoubleClick()) {
                    return;
                }
                phoneNum = et_phoneNum.getText().toString();
                if (StringUtil.empty(phoneNum)) {
                    showEmpty("手机号");
                } else if (isMobileNumber(phoneNum) && validateInternet()) {
                    CheckCode cCode = new CheckCode();
                    cCode.execute();
                }
            }
        });

        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AndroidTool.isFastDoubleClick()) {
                    return;
                }
                // Both the password row and the name row are hidden only before CheckUserName
                // succeeds, so this branch is the first stage.
                if(ReLayout_password.getVisibility()==View.GONE&&ReLayout_name.getVisibility()==View.GONE){///输入账号验证
                    phoneNum = et_phoneNum.getText().toString();
                    inputcode = et_code.getText().toString();
                    if (StringUtil.empty(phoneNum)) {
                        showEmpty("手机号");
                    }else if (StringUtil.empty(inputcode)) {
                        showEmpty("验证码");
                    }else if (isMobileNumber(phoneNum) && validateInternet()) {
                        CheckUserName cUserName = new CheckUserName();
                        cUserName.execute();
                    }
                }else {
                    // isPwdVal checks trimmed copies, while RegTask sends password exactly as
                    // typed.
                    password = et_password.getText().toString();
                    password_ = et_password_.getText().toString();
                    name = et_name.getText().toString();
                    // Emptiness is tested on trimmed text, so input that is only spaces counts as
                    // empty.
                    if (StringUtil.empty(et_password.getText().toString().trim())) {
                        showEmpty("帐号密码");
                    }else if(StringUtil.empty(et_password_.getText().toString().trim())){
                        showEmpty("确认密码");
                    }else if(StringUtil.empty(et_name.getText().toString().trim())){
                        showEmpty("昵称");
                    }
                    else if (isPwdVal(password,password_) && validateInternet()) {//验证密码相等
                        RegTask register = new RegTask();
                        register.execute();
                    }
                }
            }
        });


             /*清除输入框*/
        view_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_phoneNum.setText("");
                view_clear.setVisibility(View.GONE);
            }
        });
             /*根据输入内容显示或隐藏清除按钮*/
        et_phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is hidden whenever the phone field becomes empty and shown
                // otherwise.
                if(et_phoneNum.getText().toString().equals("")||et_phoneNum.getText().toString()==null){
                    view_clear.setVisibility(View.GONE);
                }else {
                    view_clear.setVisibility(View.VISIBLE);
                }

            }

        });

        /**用户注册协议*/
        AgreeAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AndroidTool.isFastDoubleClick()) {
                    return;
                }
                Intent intent = new Intent(RegActivity.this,UserAgreement.class);
                startActivity(intent);
                overridePendingTransition(R.anim.from_right_to_left_in,
                        R.anim.from_right_to_left_out);
            }
        });
    }

    /**
     * Returns false and shows a toast when RegexUtil rejects the format.
     */
    private boolean isMobileNumber(String phone) {
        boolean vrf = true;
        if (!RegexUtil.isMobileNumber(phone)) {
            showToast("手机号码格式不正确！");
            vrf = false;
        }
        return vrf;
    }

    /**
     * The trimmed password must be 6 to 16 characters and equal to the trimmed confirmation. For
     * example, "abc12" (5 characters) fails the length check, and "abc123" against "abc124" fails
     * the match.
     */
    private boolean isPwdVal(String pwd,String conPwd) {
        boolean vrf = false;
        if (pwd.trim().length() > 16 || pwd.trim().length() < 6) {
            showToast("请设置6-16位字母和数字组成的密码");
        }else if(!pwd.trim().equals(conPwd.trim())){
            showToast("两次输入密码不一致");
        }else {
            vrf = true;
        }
        return vrf;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with the push-up animation and returns false instead of passing
        // the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    class CheckCode extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by touching outside it, so it stays up until
            // onPostExecute.
            cpd = CustomProgressDialog.createDialog(RegActivity.this);
            cpd.setMessage("获取验证码...");
            cpd.show();
            cpd.setCanceledOnTouchOutside(false);

        }

        @Override
        protected String doInBackground(String... arg0) {

            List<NameValuePair> ps = new ArrayList<NameValuePair>();
            NameValuePair token = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
// 手机号
            NameValuePair mobile = new BasicNameValuePair("mobile",
                    phoneNum);
            // 验证码类型
            NameValuePair type = new BasicNameValuePair("type",
                    "1");
            ps.add(token);
            ps.add(mobile);
            ps.add(type);
            String url = "https://api.example"
                   +"/index.php/widgets/send/verify";
            String message = MyHttpClient.executeRequest(url, ps);
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before parsing, so it closes on every outcome. A response
            // that is not JSON goes to the JSONException toast, and other failures are only
            // logged.
            cpd.dismiss();
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(result);
                int status = jsonObj.getInt("status");
                // The code counts as sent only when status is 0 and msg is "success". Only then
                // does the timer start and lock the button.
                if (status == 0
                        && jsonObj.getString("msg").equals("success")) {
                   time.start();
                } else {
                    showErrorToast(jsonObj);
                }

            } catch (JSONException e) {
                showToast(getResources()
                        .getString(R.string.xml_parser_failed));
                e.printStackTrace();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    class CheckUserName extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cpd = CustomProgressDialog.createDialog(RegActivity.this);
            cpd.setMessage("验证中...");
            cpd.show();
            cpd.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... arg0) {

            List<NameValuePair> ps = new ArrayList<NameValuePair>();
            NameValuePair token = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
// 手机号
            NameValuePair mobile = new BasicNameValuePair("mobile",
                    phoneNum);
            // 验证码
            NameValuePair code = new BasicNameValuePair("code",
                    inputcode);
            // 分钟时限
            NameValuePair minutes = new BasicNameValuePair("minutes",
                    "5");// 5分钟验证时限
            ps.add(token);
            ps.add(mobile);
            ps.add(code);
            ps.add(minutes);
            String url = "https://api.example"
                   +"/index.php/user/user/check_code";
            String message = MyHttpClient.executeRequest(url, ps);
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            cpd.dismiss();
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(result);
                int status = jsonObj.getInt("status");
                if (status == 0
                        && jsonObj.getString("msg").equals("success")) {
                    // Switches to the second stage. From now on the next button takes the password
                    // branch, and its label changes to "完 成".
                    ReLayout_phoneNum.setVisibility(View.GONE);
                    ReLayout_code.setVisibility(View.GONE);
                    ReLayout_name.setVisibility(View.VISIBLE);
                    ReLayout_password.setVisibility(View.VISIBLE);
                    ReLayout_password_.setVisibility(View.VISIBLE);
                    nextStep.setText("完 成");
                } else {
                    showErrorToast(jsonObj);
                }

            } catch (JSONException e) {
                showToast(getResources()
                        .getString(R.string.xml_parser_failed));
                e.printStackTrace();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            // For example, new TimeCount(60000, 1000) runs 60 s with a tick every second.
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            btn_code.setText("重新验证");
            // Runs once the countdown ends and re-enables the button so a new code can be
            // requested.
            btn_code.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Keeps the button disabled on every tick while the countdown is running.
            btn_code.setClickable(false);
            // Whole seconds left, rounded down; for example, 42500 ms shows "42秒".
            btn_code.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    class RegTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            cpd2 = CustomProgressDialog.createDialog(RegActivity.this);
            cpd2.setMessage("正在为您注册...");
            cpd2.show();
            cpd2.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            List<NameValuePair> ps = new ArrayList<NameValuePair>();
            NameValuePair token = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
            NameValuePair username = new BasicNameValuePair("username", phoneNum); // 手机号作为用户名
            NameValuePair nickname = new BasicNameValuePair("nickname", name); // 昵称
            NameValuePair ppwd = new BasicNameValuePair("password", password);
            ps.add(token);
            ps.add(username);
            ps.add(nickname);
            ps.add(ppwd);
            String url = "https://api.example"
                   +"/index.php/user/user/register";
            // Unlike the other tasks, this one posts through HttpUrlTool.requestPost, whose result
            // is checked against the "error" marker and the timeout string before parsing.
            String message = HttpUrlTool.requestPost(ps, url);
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            cpd2.dismiss();
            JSONObject jsonObj;
            // The two failure strings are handled before any JSON parsing is attempted.
            if ("error".equals(result)) {
                toastError();
            } else if (getResources().getString(R.string.conn_outtime_error)
                    .equals(result)) {
                showToast(getResources()
                        .getString(R.string.socket_exception_error));
            } else {
                try {
                    jsonObj = new JSONObject(result);
                    int status = jsonObj.getInt("status");
                    if (status == 0) {
                        showToast("注册成功");
                        // 进入首页
                        loginConfig.setUsername(jsonObj.getJSONObject("result")
                                .getString("username"));
                        loginConfig.setPassword(password);
                        loginConfig.setNickname(jsonObj.getJSONObject("result").getString("nickname"));
                        loginConfig.setUserid(jsonObj.getJSONObject("result")
                                .getString("id"));
                        loginConfig.setOnline(true);
                        // The new account is marked online with auto-login on before the config is
                        // saved.
                        loginConfig.setAutoLogin(true);

                        // The config is saved before navigating, so MyMainActivity starts with the
                        // stored login.
                        dgjApplication.saveLoginConfig(loginConfig);

                        Intent i = new Intent(RegActivity.this, MyMainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                        // MyMainActivity in the task before showing it.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        RegActivity.this.finish();
                        overridePendingTransition(R.anim.from_left_to_right_in,
                                R.anim.from_left_to_right_out);
                    } else {
                        showErrorToast(jsonObj);
                    }
                } catch (JSONException e) {
                    showToast(getResources().getString(
                            R.string.xml_parser_failed));
                    e.printStackTrace();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                super.onPostExecute(result);
            }
        }
    }
}
