/*
 * Holds the constant tables for the reward feature. Each enum in the video, page and timing groups
 * pairs a constant with a short string key that position() returns, and callers use that key
 * instead of the constant's name. InviteResult instead maps each invite outcome to a Chinese
 * message for the user. No lookup from key back to constant exists here, so keys are only ever
 * written out.
 */
package unnamed;

public class RewardTags {
    /**
     * Outcomes of submitting an invite code.
     */
    public enum InviteResult {
        Success,
        Failed,
        Hasmaster,
        HasLoginByOthers,
        Invitecodeinexistence,
        NotOneself;

        /**
         * Each current constant has its own case, so the default message is reached only by a
         * constant that has none. Success maps to an empty string, so callers cannot tell a
         * success apart from a missing message by its text.
         */
        public String getDesc() {
            String desc = "";
            switch (this) {
                case Success:
                    desc = "";
                    break;
                case Failed:
                    desc = "出错了，请重试";
                    break;
                case Hasmaster:
                    desc = "徒弟已有师傅了";
                    break;
                case Invitecodeinexistence:
                    desc = "邀请码不存在";
                    break;
                case HasLoginByOthers:
                    desc = "您已在其他设备上登录";
                    break;
                case NotOneself:
                    desc = "请填写一个别人的邀请码吧";
                    break;
                default:
                    desc = "请输入正确的邀请码";
                    break;
            }
            return desc;
        }
    }


    /*start-------------------------------------视频页相关定位---------------------------------------------*/
    public enum VideoSource {
        /**
         * Keys for where a rewarded video was started. The DIALOG_ entries use a "double_from_"
         * prefix to mark the double-reward path.
         */
        WEBVIEWGAME("webviewGame"),
        GAME("game"),
        DIALOG_CHECKIN("double_from_checkin"),
        DIALOG_READ_ARTICLE("double_from_read"),
        DIALOG_BOX("double_from_box"),
        DIALOG_TASK_VIDEO("double_from_taskVideo"),
        WITHDRAW("withdraw"),
        WITHDRAWAPPLY("withdrawapply"),
        TASK_VIDEO_PAGE("task_video_page"),
        READ_ARTICLE("read_article"),
        TABPAGE_VIDEO_COIN("tabpage_video_coin"),
        CHECKIN("checkin"),
        BOX("box"),
        REGISTER("register"),
        RED_RAIN("red_rain"),
        LOTTERY_PHONE("lottery_phone"),
        EXTRA_GET_COIN("extra_get_coin");

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private String pos;

        VideoSource(String pos) {
            this.pos = pos;
        }

        /**
         * Returns the short key, e.g. CHECKIN gives "checkin", not the constant name.
         */
        public String position() {
            return pos;
        }
    }

    /**
     * Keys for screens and dialogs. A Double dialog variant differs from its plain one only by a
     * "DB" prefix, e.g. ckCD and DBckCD.
     */
    public enum PageTag {
        EluaDialog("eluaDialog"), // ELUA
        NewerDialog("newUser"), // 新人
        LoginPage("loginPage"), // 登陆
        NewerGetSucDialog("newerGetSuc"), // 新人领取成功
        WithdrawPage("withdraw"), // 提现详细页
        HomePage("homePage"), // 首页
        VideoFlow("videoFlow"), // 视频页
        LitterGame("litterGame"), // 小游戏
        LittleRedpack("redPack"), // 红包雨
        BoxAbandon("boxAb"), // 宝箱视频不要了
        ReadAbandon("rdAb"), // 阅读激励视频不要了
        TaskVideoAbandon("vdAb"), // 任务视频不要了
        CheckinAbandon("ckAb"), // 签到视频不要了
        RegisterAbandon("rgAb"), // 新人任务视频不要了
        BoxCoinDialog("boxCD"), // 宝箱弹窗
        DoubleBoxCoinDialog("DBboxCD"), // 宝箱弹窗
        CheckCoinDialog("ckCD"), // 签到弹窗
        DoubleCheckCoinDialog("DBckCD"), // 签到弹窗
        ReadCoinDialog("rdCD"), // 阅读弹窗
        DoubleReadCoinDialog("DBrdCD"), // 阅读弹窗
        TaskVideoCoinDialog("vdCD"), // 任务视频弹窗
        DoubleTaskVideoCoinDialog("DBvdCD"), // 任务视频弹窗
        TabVideoCoinDialog("tabCD"), // tab视频弹窗
        RegisterExtraCoinDialog("rgExtraCD"), // 新人弹窗
        WithdrawSucCoinDialog("wdSucCD"), // 提现成功弹窗
        RedrainCoinDialog("rainCD"), // 红包雨弹窗
        LotteryphoneCoinDialog("phoneCD"), // 大转盘弹窗

        /**
         * These keys name the screens themselves, while the ones ending in CD name their coin
         * dialogs.
         */
        CheckinDialog("ckDialog"), // 签到界面
        RedrainDialog("redrain"), // 红包雨界面
        LotteryphoneDialog("phone"), // 大转盘界面

        /**
         * Carries no tag comment; its key is "visitor".
         */
        VisitorLogin("visitor");

        private String pos;

        PageTag(String pos) {
            this.pos = pos;
        }

        public String position() {
            return pos;
        }
    }
    /*end-------------------------------------视频页相关定位---------------------------------------------*/

    public enum VideoPosition {
        /**
         * Keys for the place where a rewarded video plays. Most double-reward slots end in "Db".
         */
        RegisterVideo("register"),
        ReadDoubleVideo("readDb"),
        TaskDoubleVideo("taskDb"),
        BoxDoubleVideo("boxDb"),
        LittleGameVideo("game"),
        RedrainVideo("redrain"),
        LotteryphoneVideo("ltyphone"),
        SureWithdrawVideo("sureWd"),
        TabVideo("tabVideo"),
        WithdrawSucVideo("wdSuc"),
        /**
         * Unlike the other double slots, this one uses "checkin", which is the same key as
         * VideoSource.CHECKIN.
         */
        CheckinDoubleVideo("checkin"),
        TaskVideo("task");

        private String pos;

        VideoPosition(String pos) {
            this.pos = pos;
        }

        public String position() {
            return pos;
        }
    }

    /*start----------------------------------视频Action位置---------------------------------------------*/
    public enum ActionTime {
        /**
         * Keys for user actions and moments during the reward flow. Several keys differ from their
         * constant names.
         */
        ShowTime("showTime"),  // 积分获得界面显示
        AgreeTime("agreeTime"), // 隐私协议同意
        DisAgreeTime("disAgree"), //隐私协议拒绝
        CloseTime("close"), // 关闭积分获得页面
        OpenTime("openTime"), // 打开宝箱
        GetCodeTime("getCode"), // 获取邀请码
        WeixinLoginTime("wxLogin"), // 微信登录
        WithdrawTime("withdraw"), // 点击提现
        WithdrawSucTime("withdrawSucTime"), // 提现成功
        GetCoinTime("getCoin"), // 领取积分
        BoxTime("boxTime"), // 接收宝箱后
        StartVideoTime("startVideo"), // 加载视频
        /**
         * The key is "complete", not "finish"; "finish" belongs to FinishTime.
         */
        FinishVideoTime("complete"), // 视频播放完毕
        FinishTime("finish"), // 翻倍视频完成j界面

        Click("click"),       // 点击
        Cancel("cancel"),     // 取消
        /**
         * The key is "sure".
         */
        Confirm("sure"),      // 确定
        Display("show");     // 显示

        private String pos;

        ActionTime(String pos) {
            this.pos = pos;
        }

        public String position() {
            return pos;
        }
    }
    /*end----------------------------------视频Action位置---------------------------------------------*/

    public enum TimeEvent {
        /**
         * Keys for timing events. These overlap with ActionTime only in part.
         */
        ClickTime("click"), // 点击埋点
        /**
         * The key is "show", while ActionTime.ShowTime uses "showTime", so the two ShowTime
         * constants are not interchangeable.
         */
        ShowTime("show"), // 展示时间埋点
        FinishTime("finish"), // 完成时间埋点
        ErrorTime("error"), // 错误埋点
        RequestTime("ask"); // 请求时间埋点


        private String pos;

        TimeEvent(String pos) {
            this.pos = pos;
        }

        public String position() {
            return pos;
        }
    }
}
