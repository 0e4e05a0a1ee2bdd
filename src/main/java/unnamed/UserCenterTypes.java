/*
 * Holds the user-center result codes with their display texts, the numeric task ids with a string
 * lookup, and the two login kinds. UserCenterManager reports every operation outcome as a
 * ResultCode.
 */
package unnamed;

public class UserCenterTypes {
	public enum ResultCode {
		Success, // 正确
		SuccessNewUser, // 注册为新用户
		Failed, // 未知错误
		PhoneNumberError, // 电话号码错误
		VerifyCodeError, // 验证码错误
		NeedInstallWeixin, // 需要先安装微信
		NoEnoughCoin, //金币不足
		HasCheckin, //已经在本日签到过了
		PhoneBindedByOthers,   //手机号码已被注册，不能使用
		WechatBindedByOthers,   //微信已被注册，不能使用
		WechatBindedCantChange,   //微信已经被绑定过，不能再次绑定
		HasbeenLoginByOthers,   //账号已被其他设备登录
		UserNotLogin,   //用户还未登陆，请先登录
		SixtyCantSendAgain,  //60秒内,不能重新发送

		HasReachOpReportCountLimit, //当前操作条数(汇报添加)今日已经达到上限
		HasReachOpWithdrawAmountLimit, //当前提现方式, 今日累计提现已经到达上限
		HasReachOpExchangeAmountLimit, //今日累计兑换金额已经到达上限
		HasReachTodayWithdrawCountLimit, //今日提现次数已经到达上限
		HasReachTodayExchangeCountLimit; //今日兑换次数已经到达上限

		/**
		 * Returns a user-facing text for seven codes: Failed, PhoneNumberError, VerifyCodeError,
		 * NeedInstallWeixin, NoEnoughCoin, PhoneBindedByOthers and WechatBindedByOthers. Every
		 * other code, including Success and SuccessNewUser, gets an empty string.
		 */
		public String getDesc(){
			switch (this){
				case Failed:
					return "出错了，请重试";
				case PhoneNumberError:
					return "手机号码错误";
				case VerifyCodeError:
					return "验证码错误";
				case NeedInstallWeixin:
					return "请先安装微信";
				case NoEnoughCoin:
					return "金币不足";
				case PhoneBindedByOthers:
					return "你输入的手机号已经被注册，请输入新的手机号";
				case WechatBindedByOthers:
					return "你输入的微信号已经被注册，请重新绑定";
				case SuccessNewUser:
				case Success:
				default:
					return "";
			}
		}
	}

	/**
	 * Each constant carries the numeric id the server uses. There is no entry for 111, so "111"
	 * resolves to UNKNOWN.
	 */
	public enum TaskType {
		UNKNOWN(-1),
		All(0),
		Register(101),
		Invite(102),
		Sign(103),
		ReadNews(104),
		VideAd(105),
		Game(106),
		RecRedPackage(107),
		Search(108),
		InviteCode(109),
		TimeBox(110),
		FirstWithdrawTask(112),

		Withdraw(1001),
		Flow(1002),
		SendRedPackage(1003),
		;

		private int value;
		private String stringValue;

		TaskType(int value) {
			// The string form is computed once here. For example, TimeBox keeps "110".
			this.stringValue = String.valueOf(value);
			this.value = value;
		}

		public String stringValue() {
			return stringValue;
		}

		public int value() {
			return value;
		}

		/**
		 * Matches the decimal text exactly, so "0110" or " 110" resolve to UNKNOWN, and so does
		 * "-1". The id must be non-null, because a switch on a null String throws
		 * NullPointerException.
		 */
		public static TaskType fromString(String taskId) {
			switch (taskId) {
				case "0":
					return All;
				case "101":
					return Register;
				case "102":
					return Invite;
				case "103":
					return Sign;
				case "104":
					return ReadNews;
				case "105":
					return VideAd;
				case "106":
					return Game;
				case "107":
					return RecRedPackage;
				case "108":
					return Search;
				case "109":
					return InviteCode;
				case "110":
					return TimeBox;
				case "112":
					return FirstWithdrawTask;
				case "1001":
					return Withdraw;
				case "1002":
					return Flow;
				case "1003":
					return SendRedPackage;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Names the phone and WeChat sign-in methods.
	 */
	public enum LoginType {
		Phone,       //手机登陆
		Weixin,      //微信登陆
	}
}
