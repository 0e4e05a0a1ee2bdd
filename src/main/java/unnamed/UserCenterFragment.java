/*
 * Shows the signed-in user's center screen. It has a header with avatar, nickname, invite code and
 * a task red point, a wallet row with coin, today-income and pending-income figures, an operation
 * row and an ad slot. onViewCreated binds the views through initActionBar, initWallet and
 * initOperationLine, then calls refreshData. refreshData asks TimeBoxManager for today's records
 * and for the claim result and writes the figures into the wallet buttons. The same refresh runs
 * on pull-to-refresh, on being shown again while logged in, and on the events the inner
 * EventHandler subscribes to; a lost session in either fetch opens one shared dialog that logs out
 * and posts the login page.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.motivationusercenter.ui.ImageEntryButton;
import com.opera.android.motivationusercenter.ui.TextEntryButton;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeScrollView;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.util.Date;
import java.util.List;

import unnamed.UserCenterTypes.ResultCode;
import unnamed.UserCenterTypes.TaskType;
import unnamed.UserCenterLoginFragment.EntrySource;
import unnamed.UserCenterLoginFragment.LoginStep;

/**
 * The view fields below are assigned in onViewCreated and its init helpers; refreshData's
 * callbacks and the EventHandler subscribers write into them afterwards.
 */
public class UserCenterFragment extends Fragment {
	private static String simpleName = UserCenterFragment.class.getSimpleName();

	/**
	 * Registered with EventDispatcher in onAttach and unregistered in onDetach, so its
	 * subscriptions span exactly the attached period.
	 */
	private EventHandler eventHandler = new EventHandler();

	private NightModeScrollView scrollView;
	private NightModeImageView headImage;
	private NightModeImageView redPointView;
	private NightModeTextView userNameView;
	private NightModeTextView invitationCodeView;
	private NightModeTextView cashAmountView;
	private SwipeRefreshLayout refreshLayout;
	private ViewGroup container;

	private TextEntryButton goldCoinButton;
	private TextEntryButton todayIncomeButton;;
	private TextEntryButton pendingIncomeButton;
	/**
	 * Created lazily by showTokenOverdueDialog and then reused, so both fetch callbacks in
	 * refreshData share this one dialog.
	 */
	private TipDialog tokenDialog;

	/**
	 * Bound to the looper of the thread that constructs the fragment; onDetach clears all of its
	 * pending callbacks and messages.
	 */
	private Handler handler = new Handler(Looper.myLooper());

	private final String tokenQuery = "?token=";

	/**
	 * When true, onViewCreated shows the new-user reward dialog after 500 ms and then sets this
	 * back to false, so the dialog appears once.
	 */
	private boolean showLoginDialog = false;

	/**
	 * Refreshes figures and ad only when becoming visible while signed in; being hidden, or shown
	 * while logged out, leaves the last figures on screen.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && UserCenterManager.getInstance().isLoggedIn()) {
			refreshData();
			loadAd();
		}
	}

	/**
	 * With no ad slot registered under this key, the method returns and the ad container is left
	 * unchanged.
	 */
	private void loadAd() {
		AdPool slot = AdPoolManager.get("usercenter_mainview_ad");

		if (slot == null) {
			return;
		}

		slot.setCallback(new AdPool.AdListener() {
			@Override
			public void onLoaded(AdObject ad) {
				// Cleared before adding, so repeated loads from pull-to-refresh or reshowing never
				// stack ad views; a null ad leaves the area empty.
				container.removeAllViews();
				if (ad != null) {
					container.addView(ad.getAdView());
				}
			}

			@Override
			public void onRefreshed() {
				// do nothing
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.user_center_main_view,
				container, false);

		return rootView;
	}

	/**
	 * container must be found before loadAd, whose callback writes into it, and initActionBar must
	 * run before the reward dialog is posted, since the post goes through headImage.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refreshLayout.setColorSchemeResources(R.color.black);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						refreshData();
						loadAd();
					}

				});

		container = (ViewGroup) view.findViewById(R.id.container);
		loadAd();
		initActionBar(view);
		initWallet(view);
		initOperationLine(view);

		if (showLoginDialog) {
			headImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The amount shown is whatever balance UserCenterManager holds when the
					// delayed runnable runs, not a figure fetched by refreshData.
					NewUserRewardDialog dialog = new NewUserRewardDialog(
							getActivity());
					int bonusAmount = UserCenterManager.getInstance()
							.getBalance();
					dialog.setRewardAmount(bonusAmount).show();
					showLoginDialog = false;
				}
			}, 500);
		}
		refreshData();
	}

	/**
	 * Binds the header. The avatar and settings button open settings pages, the message button
	 * opens the message web page, and the invitation code and the service line copy their text on
	 * tap. It also queries task status once to set the red point.
	 */
	private void initActionBar(View rootView) {
		final View actionbar = rootView.findViewById(R.id.main_actionbar);
		headImage = (NightModeImageView) actionbar.findViewById(R.id.head_img);
		OnClickListener headOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				openSettings();
			}
		};
		headImage.setOnClickListener(headOnClickListener);

		View setting = actionbar.findViewById(R.id.operation_setting_button);
		setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click wraps the add request in a RunnableEvent and posts that, so the
				// settings page is requested when that event is handled rather than inside the
				// click.
				RunnableEvent event = new RunnableEvent(new Runnable() {

					@Override
					public void run() {
						EventDispatcher
								.post(new AddContainerRequest(
										SettingsFragment2
												.newInstance(null, -1), -1));
					}
				});
				EventDispatcher.post(event);

			}
		});

		redPointView = (NightModeImageView) actionbar
				.findViewById(R.id.red_point);
		// Success shows the red point; every other result code hides it. onRedPointUpdated repeats
		// this same query.
		TimeBoxManager.queryTaskStatus(new TimeBoxManager.StatusCallback() {
			@Override
			public void onStatusResult(ResultCode code) {
				if (code == ResultCode.Success) {
					redPointView.setVisibility(View.VISIBLE);
				} else {
					redPointView.setVisibility(View.GONE);
				}
			}
		});
		View message = actionbar.findViewById(R.id.operation_msg_button);
		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openMessages();
			}
		});

		// The same default head icon is passed for both drawable arguments; onUserAvatarChanged
		// repeats this call when the avatar changes.
		HttpUtils.loadAvatar(headImage, UserCenterManager.getInstance().getAvatarUrl(),
				R.drawable.default_headimg_icon, R.drawable.default_headimg_icon,
				null, false);

		invitationCodeView = (NightModeTextView) actionbar
				.findViewById(R.id.user_invitaion_code);
		invitationCodeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				copyToClipboard(UserCenterManager.getInstance().getGender());
			}
		});

		// Filled here from the cached value, then again after each successful claim fetch in
		// refreshData.
		updateInvitationCode();

		userNameView = (NightModeTextView) actionbar
				.findViewById(R.id.user_name);
		userNameView.setText(UserCenterManager.getInstance().getNickname());

		rootView.findViewById(R.id.invite_ad).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						openInvite();
					}
				});
		TextView tv = (TextView) rootView.findViewById(R.id.user_service);
		final String kfev = "123456789";
		// kfev is both the format argument of the displayed service text and the value copied on
		// tap, so what is shown and what is copied match.
		tv.setText(getResources().getString(R.string.user_center_service, kfev));
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				copyToClipboard(kfev);
			}
		});

	}

	/**
	 * The same text is used as the clip's label and as its content.
	 */
	private void copyToClipboard(String text) {
		final ClipboardManager cmb = (ClipboardManager) SystemUtil.getContext().getSystemService(
				Context.CLIPBOARD_SERVICE);
		cmb.addPrimaryClipChangedListener(new OnPrimaryClipChangedListener() {
			
			@Override
			public void onPrimaryClipChanged() {
				// one toast per copy; later clipboard changes must not trigger it again
				cmb.removePrimaryClipChangedListener(this);
				Toast.makeText(SystemUtil.getContext(), "复制成功", Toast.LENGTH_SHORT).show();
			}
		});
		// The listener is added before the clip is set so that this very change fires it; in the
		// other order the toast would wait for some later clipboard change.
		cmb.setPrimaryClip(ClipData.newPlainText(text, text));
	}

	private void updateInvitationCode() {
		// The sign-in keeps the account's invite code under "gender" (drarino_uc_k), as the pages'
		// scripts read it; "invite code" (drarino_uc_m) holds the WeChat sign-in mark.
		invitationCodeView.setText(getResources().getString(
				R.string.user_center_invitation_code,
				UserCenterManager.getInstance().getGender()));

	}

	/**
	 * postAddEvent on a fresh fragment asks the host to show it; the wallet, income, withdraw and
	 * login pages below open the same way.
	 */
	private void openSettings() {
		SettingsFragment f = new SettingsFragment();
		f.postAddEvent();
	}

	/**
	 * The session token is URL-encoded before being appended, so characters such as '&' or '+' in
	 * it cannot break the query.
	 */
	private void openMessages() {
		String userCenterMessageUrl = "http://usercenter.example/message?token="
				+ UrlUtils.encode(UserCenterManager.getInstance()
						.getSessionToken());

		WebPageFragment t = new WebPageFragment();
		t.setUrl(userCenterMessageUrl);
		t.postAddEvent();
	}

	/**
	 * Both the coin button and the pending-income button open the wallet; only today-income opens
	 * its own page. Their main texts are set only by updateCashAmount and updateTodayIncome from
	 * refreshData's callbacks.
	 */
	private void initWallet(View rootView) {
		final View walletLine = rootView.findViewById(R.id.wallet_line);
		scrollView = (NightModeScrollView) rootView
				.findViewById(R.id.main_scroll);
		cashAmountView = (NightModeTextView) rootView
				.findViewById(R.id.cash_amount);
		goldCoinButton = (TextEntryButton) walletLine
				.findViewById(R.id.gold_coin);
		goldCoinButton.setSecondaryText(rootView.getContext().getString(
				R.string.user_center_wallet_name));
		goldCoinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openWallet();
			}
		});
		todayIncomeButton = (TextEntryButton) walletLine
				.findViewById(R.id.today_income);
		todayIncomeButton.setSecondaryText(rootView.getContext().getString(
				R.string.user_center_today_income));
		todayIncomeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openTodayIncome();
			}
		});
		pendingIncomeButton = (TextEntryButton) walletLine
				.findViewById(R.id.today_pending_income);
		pendingIncomeButton.setSecondaryText(rootView.getContext().getString(
				R.string.user_center_cash_name));
		pendingIncomeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openWallet();
			}
		});
	}

	private void openWallet() {
		WalletFragment f = new WalletFragment();
		f.postAddEvent();
	}

	private void openTodayIncome() {
		TodayIncomeFragment f = new TodayIncomeFragment();
		f.postAddEvent();
	}

	/**
	 * The coin button shows the raw amount. The pending-income button shows
	 * HttpUtils.formatRatio of amount and updateDays inside the cash-amount string.
	 */
	private void updateCashAmount(int amount, int updateDays) {
		goldCoinButton.setMainText(String.valueOf(amount));

		pendingIncomeButton.setMainText(pendingIncomeButton.getContext().getString(
				R.string.user_center_cash_amount,
				HttpUtils.formatRatio(amount, updateDays)));
	}

	private void updateTodayIncome(int amount) {
		todayIncomeButton.setMainText(String.valueOf(amount));
	}

	/**
	 * Three icon buttons: withdraw, my wallet (same target as the coin button) and invite friend
	 * (same target as the invite banner in the header).
	 */
	private void initOperationLine(View rootView) {
		final View walletOperationLine = rootView
				.findViewById(R.id.wallet_operation_line);
		ImageEntryButton withdrawButton = (ImageEntryButton) walletOperationLine
				.findViewById(R.id.withdraw);
		withdrawButton.setIconResource(R.drawable.cash_withdraw);
		withdrawButton.setSecondaryText(rootView.getContext().getString(
				R.string.user_center_withdraw));
		withdrawButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openWithdraw();
			}
		});
		ImageEntryButton myWalletButton = (ImageEntryButton) walletOperationLine
				.findViewById(R.id.mine_wallet);
		myWalletButton.setIconResource(R.drawable.wallet);
		myWalletButton.setSecondaryText(rootView.getContext().getString(
				R.string.user_center_wallet));
		myWalletButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openWallet();
			}
		});
		ImageEntryButton fundButton = (ImageEntryButton) walletOperationLine
				.findViewById(R.id.invite_friend);
		fundButton.setIconResource(R.drawable.invite_fri);
		fundButton.setSecondaryText(rootView.getContext().getString(
				R.string.user_center_invite_friend));
		fundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openInvite();
			}
		});
	}

	private void openWithdraw() {
		WithdrawFragment f = new WithdrawFragment();
		f.postAddEvent();
	}

	/**
	 * The token is encoded as in openMessages; the web page is built with both constructor flags
	 * false, unlike the message page.
	 */
	private void openInvite() {
		String userCenterInviteUrl = "http://usercenter.example/invite?token="
				+ UrlUtils.encode(UserCenterManager.getInstance().getSessionToken());
		WebPageFragment webPageFragment = new WebPageFragment(false, false);
		webPageFragment.setUrl(userCenterInviteUrl);
		webPageFragment.postAddEvent();
	}

	/**
	 * Static, so other screens can ask for phone binding with their own message. Confirm posts the
	 * login page at its bind-phone step and cancel dismisses; title and both button texts are
	 * passed as null.
	 */
	public static void showBindPhoneDialog(Context activity, String text) {
		final TipDialog dailog = new TipDialog(activity);
		dailog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				UserCenterLoginFragment f = new UserCenterLoginFragment(
						LoginStep.BIND_PHONE);
				f.postAddEvent();
			}
		});
		dailog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dailog.dismiss();
			}
		});
		dailog.showWithTexts(null, text, null, null, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventDispatcher.register(eventHandler);
	}

	/**
	 * Clears the handler's queue so nothing posted on it runs after detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		EventDispatcher.unregister(eventHandler);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Starts two independent fetches. Each callback stops the swipe spinner whatever the result,
	 * so the spinner stops as soon as the first one answers.
	 */
	private void refreshData() {
		Date today = new Date();
		// today is passed as both bounds of the requested range.
		TimeBoxManager.getInstance().fetchRecordsBetween(TaskType.All, today,
				today, new TimeBoxManager.TaskListCallback() {
					@Override
					public void onTaskListResult(ResultCode code,
							List<TimeBoxManager.RewardEntry> entries) {
						switch (code) {
						case Success: {
							// A null list on Success keeps the previous figure, while an empty
							// list shows 0.
							if (entries != null) {
								int reward = 0;
								for (TimeBoxManager.RewardEntry e : entries) {
									// Withdraw, Flow and SendRedPackage entries are left out of
									// the sum. For example, entries of 30 (other type), 20 (Flow)
									// and 50 (other type) give 80.
									if (e.type != TaskType.Withdraw && e.type != TaskType.Flow && e.type != TaskType.SendRedPackage) {
										reward += e.amount;
									}

								}
								updateTodayIncome(reward);
							}
							break;
						}
						// 0 tells showTokenOverdueDialog to use its default disabled-token text;
						// UserNotLogin passes the overdue text instead.
						case HasbeenLoginByOthers:
							showTokenOverdueDialog(0);
							break;
						case UserNotLogin:
							showTokenOverdueDialog(R.string.user_center_token_overdue_content);
							break;
						default:
							break;
						}
						refreshLayout.setRefreshing(false);
					}
				});

		TimeBoxManager.getInstance().fetchUserId(
				new TimeBoxManager.ClaimCallback() {
					@Override
					public void onClaimResult(ResultCode code,
							TimeBoxManager.ClaimResult result) {
						switch (code) {
						case Success:
							if (result != null) {
								// The claim result's userId and days feed the coin and
								// pending-income figures.
								updateCashAmount(result.userId, result.days);
							}
							// Runs on Success even when result is null, re-reading the cached code
							// from UserCenterManager.
							updateInvitationCode();
							break;
						case HasbeenLoginByOthers:
							showTokenOverdueDialog(0);
							break;
						case UserNotLogin:
							showTokenOverdueDialog(R.string.user_center_token_overdue_content);
							break;
						default:
							break;
						}
						refreshLayout.setRefreshing(false);
					}
				});
	}

	private void showTokenOverdueDialog(int stringId) {
		// Returns early while the dialog is already showing, so both fetches failing together, or
		// repeated refreshes, open it only once.
		if (tokenDialog == null) {
			tokenDialog = new TipDialog(SystemUtil.getActivity());
		} else if (tokenDialog.isShowing()) {
			return;
		}

		// Confirm and cancel act identically: both log out and post a login page that can return
		// to the home page.
		tokenDialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				UserCenterManager.getInstance().logout();
				UserCenterLoginFragment f = new UserCenterLoginFragment(
						EntrySource.CAN_RETURN_HOME_PAGE);
				f.postAddEvent();
			}
		});
		tokenDialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				UserCenterManager.getInstance().logout();
				UserCenterLoginFragment f = new UserCenterLoginFragment(
						EntrySource.CAN_RETURN_HOME_PAGE);
				f.postAddEvent();
			}
		});
		// stringId 0 selects the disabled-token text; any other id is looked up as given.
		String content = stringId == 0 ? SystemUtil.getContext().getString(
				R.string.user_center_token_disabled_content) : SystemUtil.getContext()
				.getString(stringId);
		String reGet = SystemUtil.getContext().getString(
				R.string.user_center_token_disabled_btn);
		String cancel = SystemUtil.getContext().getString(R.string.user_center_cancel);

		// No title; reGet and cancel label the two buttons.
		tokenDialog.showWithTexts(null, content, null, reGet, cancel);
	}

	/**
	 * Subscribers update the header directly from UserCenterManager. Wallet, phone-binding,
	 * income and sign-in events all trigger a full refreshData.
	 */
	class EventHandler {

		private EventHandler() {
		}

		/**
		 * Reloads the avatar from UserCenterManager rather than from the event, which only serves
		 * as the trigger.
		 */
		@Subscribe
		public void onUserAvatarChanged(UserInfoChangedEvent event) {
			HttpUtils.loadAvatar(headImage,
					UserCenterManager.getInstance().getAvatarUrl(),
					R.drawable.default_headimg_icon,
					R.drawable.default_headimg_icon, null, false);
		}

		@Subscribe
		public void onUserNameChanged(NicknameChangedEvent event) {
			userNameView.setText(UserCenterManager.getInstance().getNickname());
		}

		@Subscribe
		public void onRefreshRequested(RefreshRequestedEvent event) {
			refreshData();
		}

		@Subscribe
		public void onWalletChanged(CodeEvent event) {
			refreshData();
		}

		/** Posted with true after a sign-in and after a withdrawal or an invite code changed the coins. */
		@Subscribe
		public void onLoginStateChanged(LoginStateEvent event) {
			// A logged-out event is ignored, and the screen keeps its last figures.
			if (event.loggedIn) {
				refreshData();
			}
		}

		@Subscribe
		public void onBindPhoneChanged(StatusEvent event) {
			refreshData();
		}

		@Subscribe
		public void onIncomeChanged(CountEvent event) {
			refreshData();
		}

		@Subscribe
		public void onRedPointUpdated(RedPointEvent event) {
			// Re-runs the same status query as initActionBar, so the red point follows the latest
			// result.
			TimeBoxManager.queryTaskStatus(new TimeBoxManager.StatusCallback() {
				@Override
				public void onStatusResult(ResultCode code) {
					if (code == ResultCode.Success) {
						redPointView.setVisibility(View.VISIBLE);
					} else {
						redPointView.setVisibility(View.GONE);
					}
				}
			});
		}
	};
}
