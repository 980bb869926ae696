/*
 * Runs a three-step claim flow for one phone number, with each network call done in an AsyncTask.
 * Submit checks the number, then a code is requested, then the claim is sent with a code taken
 * from an incoming SMS broadcast or typed in by hand. The activity holds the shared state: the
 * remaining claim count, the last code used, two countdown timers and a log view that gets newest
 * lines at the top. Each successful claim lowers the count, and while claims remain, a 70-second
 * timer requests a new code and the cycle repeats.
 */
package com.torronor.unicom.qingpicard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torronor.unicom.utils.PermissionSettings;
import com.torronor.utils.FileHelper;
import com.torronor.utils.HttpRequest;
import com.torronor.utils.RandomCode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Networking and SMS parsing happen in the inner tasks and the receiver, and the result handlers
 * below decide the next step from substrings of the reply.
 */
public class MainActivity extends AppCompatActivity {

    //剩余次数
    private int COUNT = 0;
    /**
     * Holds the last code handed to a claim, so the same code arriving again in an SMS is ignored;
     * it starts empty so the first real code always differs.
     */
    private String vCode = "";
    /**
     * Holds the application context, which is used for toasts, file access and the permission
     * helper; dialogs use the activity instead.
     */
    private Context mContext;
    //文件操作
    private FileHelper fHelper;
    //接收短信内容的广播
    private BroadcastReceiver smsReceiver;
    //执行进度，验证码剩余发送时间
    TextView txtOutPrompt;
    //输出
    TextView txtOut;
    //需要手机号码
    EditText textNumber;
    //审查
    Button btnCensor;
    //提交
    Button btnSubmit;

    /**
     * Wires the views, restores the saved number, sets up the two buttons and registers the SMS
     * receiver; the receiver is unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = getApplicationContext();
        fHelper = new FileHelper(mContext);
        //执行进度，验证码剩余发送时间
        txtOutPrompt = findViewById(R.id.txtOutPrompt);
        //输出
        txtOut =  findViewById(R.id.txtOut);
        txtOut.setMovementMethod(ScrollingMovementMethod.getInstance());//可以滚动
        //需要手机号码
        textNumber =  findViewById(R.id.textNumber);

        // A read failure is treated as first launch: the saved number is only written on exit, so
        // until then the file is absent and the welcome text is shown instead.
        try {
            //获取上次填写的号码
            textNumber.setText(fHelper.read("textNumber.txt"));
        } catch (IOException e) {
            // setTextOut puts each line above the earlier ones, so these lines appear bottom-up in
            // the view.
            setTextOut(">>> 第一次使用软件的提示，之后将不再出现 <<<");
            setTextOut("如果之后需要显示这些文字，请清理软件的数据~");
            setTextOut("");
            setTextOut("如果在使用过程中遇到任何问题请反馈给我！");
            setTextOut("博客：http://blog.example（点击文字直接跳转）");
            setTextOut("");
            //设置可以点击
            txtOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //通过Intent跳转到博客
                    Uri uri = Uri.parse("http://blog.example");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            // Written in reverse order for the same reason, so on screen they read header,
            // requirement, then items 1 and 2.
            setTextOut("2、通知类短信（部分系统没有这个分类）");
            setTextOut("1、读取短信");
            setTextOut("程序正常运行时，需要权限如下：");
            setTextOut(">>> 第一次使用软件的提示，之后将不再出现 <<<");

            e.printStackTrace();
        }
        // Giving this button focus keeps the number field from taking focus and opening the
        // keyboard at start.
        btnCensor = findViewById(R.id.btnCensor);
        btnCensor.setFocusable(true);
        btnCensor.setFocusableInTouchMode(true);
        btnCensor.requestFocus();
        btnCensor.requestFocusFromTouch();
        // Opens the app's permission settings so the user can grant what the receiver depends on.
        btnCensor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(mContext,"需要权限如下\n1、读取短信\n2、通知类短信",Toast.LENGTH_SHORT).show();
                new PermissionSettings(mContext).OpenConfig();    //开启应用的权限设置界面
            }
        });
        //提交
        btnSubmit =  findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTextOut("号码验证：开始");
                // Resets the claim budget to three on every submit, even while a previous run is
                // still counting down.
                COUNT = 3;
                // Only the length is checked, not the digits. For example, "1380013800" is 10
                // characters, so it is rejected here and no request is made.
                if (textNumber.getText().length() != 11) {
                    setTextOut("号码验证：失败 > 长度不够");
                    Toast.makeText(mContext,"号码验证：失败 > 长度不够",Toast.LENGTH_LONG).show();
                } else {
                    //提交给下一步验证
                    new goNumberCheck().execute(textNumber.getText().toString());
                }
            }
        });
        /**
         * 注册接收短信内容的广播
         */
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The pattern uses lookbehind and lookahead on fixed phrases, so only the text
                // between them is captured, lazily, without the phrases themselves.
                String sms_receive = intent.getStringExtra("sms");
                String strPat = "(?<=您正在进行领流量验证码校验，验证码).+?(?=，有效期5分钟)";
                Pattern p = Pattern.compile(strPat);
                Matcher m = p.matcher(sms_receive);
                // "0000" marks that no match was found. The loop keeps the last match if there are
                // several. A message whose code equals vCode is logged and dropped; one with no
                // match is logged as unknown.
                String smsCode = "0000";
                while (m.find()) {
                    smsCode = m.group();
                }
                //判断
                if (vCode.equals(smsCode)) {
                    setTextOut("验证码：" + vCode + "已使用，忽略本次");
                    return;
                } else if ("0000".equals(smsCode)) {
                    setTextOut("未知短信：" + sms_receive);
                    return;
                }
                //关闭当前提示
                txtOutPrompt.setVisibility(View.GONE);
                //关闭验证码剩余发送时间
                countDownTimer_SendCaptcha.cancel();
                // vCode is stored before the claim starts, so a repeat of this SMS is skipped by
                // the check above.
                vCode = smsCode;
                setTextOut("验证码：" + vCode);
                //领取状态
                new goFlowExchange().execute(textNumber.getText().toString(), vCode);
            }

        };
        // The filter action is a plain string and the receiver is not exported, so only broadcasts
        // from inside this app that carry an "sms" extra reach it.
        ContextCompat.registerReceiver(this, smsReceiver, new IntentFilter("BroadcastReceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Both timers are cancelled so their callbacks cannot touch views or start requests after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        //注销广播，停止倒计时
        unregisterReceiver(smsReceiver);
        countDownTimer_SendCaptcha.cancel();
        countDownTimer_Continue.cancel();
        super.onDestroy();
    }

    /**
     * 号码验证结果处理
     */
    public void numberCheck(String result) {
        // Success is a plain substring test on the raw reply. Any other reply, including an error
        // text, goes to the dialog, which still lets the user request a code.
        if (result.contains("{\"code\":\"30\"}")) {
            setTextOut("号码验证：通过 > " + result);
            new goSendCaptcha().execute(textNumber.getText().toString());
        } else {
            setTextOut("号码验证：失败 > " + result);
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle("验证失败");
            dialog.setMessage("继续发送验证码？");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //发送验证码
                    new goSendCaptcha().execute(textNumber.getText().toString());
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(mContext, "号码验证失败", Toast.LENGTH_LONG).show();
                }
            });
            // A non-cancelable dialog forces a choice. Neither button re-enables input, because
            // nothing has been locked yet at this stage.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 验证码发送结果处理
     */
    private void sendCaptcha(String result) {


        // goSendCaptcha locked the field and button in onPreExecute, so this failure path must
        // unlock them or the screen stays stuck.
        if (!result.contains("\"RespCode\":\"0000\"")) {
            setTextOut("验证码发送：失败 > " + result);
            Toast.makeText(mContext, "验证码发送失败\n消息：" + result, Toast.LENGTH_LONG).show();
            //解锁编辑框
            textNumber.setEnabled(true);
            btnSubmit.setEnabled(true);
            return;
        }
        setTextOut("验证码发送：成功 > " + result);
        // The 10-second wait for the SMS starts only after a confirmed send. The receiver cancels
        // it when a code arrives; otherwise onFinish asks for manual entry.
        countDownTimer_SendCaptcha.start();
    }

    /**
     * 领取流量结果处理
     */
    private void flowExchange(String result) {
        // The success key here is "respCode" in lowercase, unlike the code-sending reply, so the
        // two checks are not interchangeable.
        if (result.contains("\"respCode\":\"0000\"")) {
            //输出到显示框
            setTextOut("领取状态：成功 > " + result);
            //剩余领取次数
            COUNT--;
            // With COUNT = 3, the first success leaves 2 and starts the 70-second wait, the second
            // leaves 1 and waits again, and the third leaves 0 and unlocks input, giving three
            // claims per submit.
            if (COUNT > 0) {
                countDownTimer_Continue.start();
            } else {
                //解锁编辑框
                textNumber.setEnabled(true);
                btnSubmit.setEnabled(true);
            }
        } else {
            setTextOut("领取状态：失败 > " + result);
            Toast.makeText(mContext, "领取状态\n消息：" + result, Toast.LENGTH_LONG).show();
            //解锁编辑框
            textNumber.setEnabled(true);
            btnSubmit.setEnabled(true);
        }
    }

    /**
     * 倒计时结束 手动输入验证码
     */
    private CountDownTimer countDownTimer_SendCaptcha = new CountDownTimer(10000, 1000) {
        // Ticks once per second over 10 seconds and shows whole seconds left, e.g. 9999 ms / 1000
        // = 9.
        @Override
        public void onTick(long millisUntilFinished) {
            String textcolor = "0|1|2|3|4|5|6|7|8|9|a|b|c|d|e|f";
            new RandomCode(textcolor);
            // Color.parseColor accepts "#RRGGBB", so the six random characters must be hex digits,
            // and the set passed above holds only those.
            textcolor = "#" + RandomCode.getRandom(6);
            txtOutPrompt.setTextColor(Color.parseColor(textcolor));
            txtOutPrompt.setText(String.format("还有 %s 秒，手动输入验证码", String.valueOf(millisUntilFinished / 1000)));
            txtOutPrompt.setVisibility(View.VISIBLE);
        }

        // Runs only if no SMS code cancelled the timer. It asks for the code in a dialog with
        // numeric input that cannot be dismissed without choosing.
        @Override
        public void onFinish() {
            //隐藏提示
            txtOutPrompt.setVisibility(View.GONE);

            final EditText editText = new EditText(MainActivity.this);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setMaxLines(4);
            editText.setSingleLine(false);
            AlertDialog.Builder inputDialog =
                    new AlertDialog.Builder(MainActivity.this);
            inputDialog.setTitle("手动输入验证码").setIcon(R.drawable.qd);
            inputDialog.setView(editText);
            inputDialog.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        // The typed text goes to the claim unchecked; an empty entry is sent as is
                        // and ends in the failure branch of flowExchange.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //领取状态
                            new goFlowExchange().execute(textNumber.getText().toString(), editText.getText().toString());
                        }
                    });
            // Cancelling ends the run here, so it has to undo the lock set when the code was
            // requested.
            inputDialog.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mContext, "取消操作", Toast.LENGTH_LONG).show();
                            //解锁编辑框
                            textNumber.setEnabled(true);
                            btnSubmit.setEnabled(true);
                        }
                    });
            inputDialog.setCancelable(false);
            inputDialog.show();

        }
    };


    /**
     * 时间结束 发送验证码
     */
    private CountDownTimer countDownTimer_Continue = new CountDownTimer(70000, 1000) {
        // Shows the seconds until the next code request and the claims left, with a new random
        // color on each tick.
        @Override
        public void onTick(long millisUntilFinished) {
            String textcolor = "0|1|2|3|4|5|6|7|8|9|a|b|c|d|e|f";
            new RandomCode(textcolor);
            textcolor = "#" + RandomCode.getRandom(6);
            txtOutPrompt.setTextColor(Color.parseColor(textcolor));
            txtOutPrompt.setText(String.format("还有 %s 秒继续执行\n还剩余 %s 次", String.valueOf(millisUntilFinished / 1000), COUNT));
            txtOutPrompt.setVisibility(View.VISIBLE);
        }

        // The separator marks the start of the next round in the log. A new code request then
        // locks input again and restarts the SMS wait.
        @Override
        public void onFinish() {
            //隐藏提示
            txtOutPrompt.setVisibility(View.GONE);
            //输出分隔线
            setTextOut("");
            setTextOut("----- kestrel -----");
            setTextOut("");
            //发送验证码
            new goSendCaptcha().execute(textNumber.getText().toString());
        }
    };

    /**
     * 输出提示
     */
    private void setTextOut(String text) {
        // Prepends a timestamped line, so the newest entry is always first.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date currentTime = new Date();
        text = sdf.format(currentTime) + " " + text + "\n" + txtOut.getText();
        // Cutting the front 1000 characters keeps the newest lines and drops the oldest from the
        // end. A cut can land mid-line.
        if (text.length() > 1000) {
            //只取前1000内容
            text = text.substring(0, 1000);
        }
        txtOut.setText(text);
    }

    /****************
     * 发起添加群流程，key 为群的加群 key
     * 调用 joinQQGroup(key) 即可发起手Q客户端申请加群
     ******************/
    public boolean joinQQGroup(String key) {
        // The key is appended to a URL-encoded query inside the deep link. If no installed app
        // handles the link, startActivity throws and false is returned.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    //上次按下返回键的时间
    private long exitTime = 0;

    /**
     * Only the back key is handled here; the first press within any 2-second window just warns.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press less than 2000 ms after the first exits; a slower press restarts the
            // window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                this.finish();

                //文件写入
                try {
                    // The number is saved only on this exit path, and it is what onCreate reads
                    // back on the next start.
                    fHelper.save("textNumber.txt", textNumber.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The process is ended outright after finish, so nothing runs after the save.
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 验证码发送
     */
    private class goSendCaptcha extends AsyncTask {
        /**
         * Locks the number and the submit button for the whole run; later failure or finish paths
         * unlock them.
         */
        @Override
        protected void onPreExecute() {
            //锁定编辑框
            textNumber.setEnabled(false);
            btnSubmit.setEnabled(false);
        }

        /**
         * 后台要做的事情
         *
         * @param params
         * @return
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the phone number, sent as a form body with a fixed type value.
            return HttpRequest.doPost("https://m.10010.com/god/AirCheckMessage/sendCaptcha", String.format("phoneVal=%s&type=21", params[0].toString()));
        }

        /**
         * 进度更新时回调
         *
         * @param values
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        /**
         * 后台任务的完成时要做的事情
         *
         * @param o
         */
        @Override
        protected void onPostExecute(Object o) {
            // The task can finish after the activity is destroyed, so the result is dropped rather
            // than applied to dead views and timers.
            super.onPostExecute(o);
            //界面已关闭，不再处理结果
            if (isDestroyed()) {
                return;
            }
            //发送验证码
            sendCaptcha(o.toString());
        }
    }

    /**
     * 领取流程
     */
    private class goFlowExchange extends AsyncTask {
        @Override
        protected void onPreExecute() {

        }

        /**
         * 后台要做的事情
         *
         * @param params
         * @return
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Takes two parameters, the number and the code, in that order; both SMS and manual
            // entry call it this way.
            return HttpRequest.doGet("https://m.10010.com/god/qingPiCard/flowExchange", String.format("number=%s&type=21&captcha=%s", params[0].toString(), params[1].toString()));
        }

        /**
         * 进度更新时回调
         *
         * @param values
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        /**
         * 后台任务的完成时要做的事情
         *
         * @param o
         */
        @Override
        protected void onPostExecute(Object o) {
            // Same destroyed check, so the count and timers are not changed after the screen is
            // gone.
            super.onPostExecute(o);
            //界面已关闭，不再处理结果
            if (isDestroyed()) {
                return;
            }
            flowExchange(o.toString());
        }
    }

    /**
     * 号码验证
     */
    private class goNumberCheck extends AsyncTask {
        @Override
        protected void onPreExecute() {

        }

        /**
         * 后台要做的事情
         *
         * @param params
         * @return
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Only the number is sent; numberCheck decides from the reply whether the flow goes
            // on.
            return HttpRequest.doGet("https://m.10010.com/god/yiLiCard/numberCheck", String.format("number=%s", params[0].toString()));
        }

        /**
         * 进度更新时回调
         *
         * @param values
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        /**
         * 后台任务的完成时要做的事情
         *
         * @param o
         */
        @Override
        protected void onPostExecute(Object o) {
            // The reply's toString is passed on, so a null result here would throw before
            // numberCheck runs.
            super.onPostExecute(o);
            //界面已关闭，不再处理结果
            if (isDestroyed()) {
                return;
            }
            numberCheck(o.toString());
        }
    }

}
