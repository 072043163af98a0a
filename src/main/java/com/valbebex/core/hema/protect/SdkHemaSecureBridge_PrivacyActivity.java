/*
 * Shows a built-in user agreement and privacy policy screen with two buttons, and hands the user's
 * answer to SdkHemaSecureBridge_Init. A vertical layout stacks a title, a scrollable block of
 * fixed text and a button row. Either button reports its choice through onPrivacyResult and then
 * finishes the activity.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 隐私协议Activity —— 展示用户协议与隐私政策
 * 用户点击同意或不同意后，将结果交给 SdkHemaSecureBridge_Init 并关闭Activity
 */
public class SdkHemaSecureBridge_PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 整体背景白色
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels: 32 on the left and right, 48 on top, 32 at the bottom.
        root.setPadding(32, 48, 32, 32);  // 整体内边距：上宽下窄
        root.setBackgroundColor(Color.WHITE);

        // 标题（居中）
        TextView title = new TextView(this);
        title.setText("用户协议与隐私政策");
        // The size is in sp, the default unit of setTextSize.
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#1f2937"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 24);
        root.addView(title);

        // 隐私协议内容（可滚动）
        ScrollView scrollView = new ScrollView(this);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        TextView content = new TextView(this);
        content.setText(
                "欢迎使用本游戏平台！\n\n"
                        + "请您仔细阅读以下协议：\n\n"
                        + "一、用户服务协议\n"
                        + "1. 本平台为游戏开发者提供账号登录、支付、客服等一站式SDK服务。\n"
                        + "2. 用户需通过手机号或账号密码注册登录，请妥善保管账号信息。\n\n"
                        + "二、隐私政策\n"
                        + "1. 我们仅收集必要的设备标识信息（设备型号、操作系统版本、设备ID）。\n"
                        + "2. 收集的信息仅用于账号登录验证、充值支付处理、游戏服务优化。\n"
                        + "3. 您的信息存储于境内服务器，采用加密传输和数据库加密技术保护。\n"
                        + "4. 未经您明确同意，我们不会将您的个人信息共享给第三方。\n\n"
                        + "三、用户行为规范\n"
                        + "禁止利用平台服务从事违法违规活动。\n\n"
                        + "点击\"同意并继续\"即表示您已阅读并同意以上协议。");
        content.setTextSize(14);
        content.setTextColor(Color.parseColor("#4b5563"));
        // Adds 6 pixels of extra spacing to each line and scales the line height by 1.3.
        content.setLineSpacing(6, 1.3f);
        contentLayout.addView(content);

        scrollView.addView(contentLayout);
        // Height 0 with weight 1 gives the scroll view all the height left after the title and
        // button row, so the buttons stay on screen however long the text is.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        root.addView(scrollView, scrollParams);

        // 按钮行
        LinearLayout btnLayout = new LinearLayout(this);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER);
        btnLayout.setPadding(0, 24, 0, 0);

        // 不同意
        Button btnDisagree = new Button(this);
        btnDisagree.setText("不同意");
        btnDisagree.setTextColor(Color.parseColor("#6b7280"));
        btnDisagree.setBackgroundColor(Color.parseColor("#f3f4f6"));
        btnDisagree.setOnClickListener(v -> {
            // Rejection is reported before finish, so the init singleton already has the answer as
            // the screen closes.
            SdkHemaSecureBridge_Init.getInstance().onPrivacyResult(false);
            finish();
        });
        LinearLayout.LayoutParams disagreeParams = new LinearLayout.LayoutParams(
                0, 100, 1.0f);
        // The 12-pixel right margin puts a gap between the two buttons.
        disagreeParams.setMargins(0, 0, 12, 0);
        btnLayout.addView(btnDisagree, disagreeParams);

        // 同意并继续
        Button btnAgree = new Button(this);
        btnAgree.setText("同意并继续");
        btnAgree.setTextColor(Color.WHITE);
        btnAgree.setBackgroundColor(Color.parseColor("#3b82f6"));
        btnAgree.setOnClickListener(v -> {
            // Agreement goes to the same singleton, and then the screen closes.
            SdkHemaSecureBridge_Init.getInstance().onPrivacyResult(true);
            finish();
        });
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                0, 100, 1.0f);
        btnLayout.addView(btnAgree, agreeParams);

        root.addView(btnLayout);

        setContentView(root);
    }
}
