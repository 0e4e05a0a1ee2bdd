/*
 * Profile settings page of the user center: it shows nickname, age, gender, phone and WeChat rows
 * filled from UserCenterManager, lets each be edited through dialogs or pickers, and handles
 * logout and account cancellation. onViewCreated wires everything: header, rows, then the two
 * pickers, whose callbacks write through UserCenterManager and redraw their row from the stored
 * value. Changing the avatar is a chain of activity results: gallery (request 1) or camera (2)
 * leads to a crop (3), whose output file at cropUri is decoded, rewritten and uploaded. A
 * ProfileEventListener, registered between onAttach and onDetach, updates the phone row when a
 * binding event arrives, and every onResume reloads the avatar.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.opera.android.EventDispatcher;
import com.opera.android.motivationusercenter.ui.SettingDetailItem;
import com.opera.android.nightmode.NightModeEditText;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.PermissionUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Setting page
 */
public class SettingsFragment extends UserCenterBaseFragment {

    private NightModeImageView headIcon;
    private SettingDetailItem nickNameItem;
    private SettingDetailItem ageItem;
    private SettingDetailItem sexItem;
    private SettingDetailItem phoneItem;
    private SettingDetailItem wechatItem;
    /**
     * Built once in onViewCreated and reused for every tap on the gender row.
     */
    private GenderPicker genderPicker;
    /**
     * Built once in onViewCreated; its range ends at currentTime as captured then.
     */
    private BirthdayPicker birthdayPicker;
    /**
     * The moment initBirthdayPicker ran, formatted "yyyy-MM-dd HH:mm"; serves as the picker's
     * upper bound and as its start position when no birthday value is stored.
     */
    private String currentTime;
    /**
     * Content URI created by takePhoto for the camera app to write into; onActivityResult case 2
     * crops from it, so it has to keep its value until the camera returns.
     */
    private Uri photoUri;
    /**
     * File URI the crop activity writes to, set in startCrop and read by uploadAvatar; the crop
     * result intent's own data is not decoded.
     */
    private Uri cropUri;
    // for EventDispatcher
    private ProfileEventListener profileListener = new ProfileEventListener();

    /**
     * Registered with EventDispatcher only while the fragment is attached, so its handler can
     * update the page's rows.
     */
    class ProfileEventListener {
        private ProfileEventListener() {
        }

        @Subscribe
        public void onPhoneBindChanged(PhoneNumberEvent event) {
            // Same end state as the already-bound branch of bindSettingItems: masked number shown
            // and the row no longer clickable.
            phoneItem.setResult(UserCenterManager.getInstance().getMaskedPhone());
            phoneItem.setClickable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_center_setting_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindSettingItems calls getView(), which is available here because onCreateView has
        // already returned the inflated layout.
        bindHeader(view);
        bindSettingItems(view);
        initBirthdayPicker();
        initGenderPicker();

        view.findViewById(R.id.quit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-in users must confirm in a TipDialog first; anyone else is logged out at
                // once and sent to a login page entered with CAN_RETURN_HOME_PAGE.
                if (UserCenterManager.getInstance().isLoggedInFlag()) {
                    final TipDialog tipDialog = new TipDialog(getActivity());
                    tipDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming logs out and opens the login page at its LOGIN step.
                            UserCenterManager.getInstance().logout();
                            new UserCenterLoginFragment(UserCenterLoginFragment.LoginStep.LOGIN).postAddEvent();
                        }
                    });
                    tipDialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tipDialog.dismiss();
                        }
                    });
                    tipDialog.showWithTexts(null,
                            getString(R.string.user_center_visitor_quit_tip),
                            null,
                            getString(R.string.user_center_visitor_quit_confirm),
                            getString(R.string.user_center_visitor_quit_cancel));
                } else {
                    UserCenterManager.getInstance().logout();
                    new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE).postAddEvent();
                }
            }
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TipDialog tipDialog = new TipDialog(getActivity());
                tipDialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancellation waits for the callback: on Success a toast and the login
                        // page, on any other code only a failure toast, leaving the user on this
                        // page.
                        UserCenterManager.getInstance().logoutWithCallback(new UserCenterManager.ActionCallback() {
                            @Override
                            public void onResult(UserCenterTypes.ResultCode result) {
                                if (result == UserCenterTypes.ResultCode.Success) {
                                    showToastById(R.string.user_center_cancel_account_suc_toast);
                                    new UserCenterLoginFragment(UserCenterLoginFragment.LoginStep.LOGIN).postAddEvent();
                                } else {
                                    showToastById(R.string.user_center_cancel_account_fail_toast);
                                }
                            }
                        });
                    }
                });
                tipDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipDialog.dismiss();
                    }
                });
                tipDialog.showWithTexts(null,
                        getString(R.string.user_center_cancel_account_tip),
                        null,
                        getString(R.string.user_center_confirm),
                        getString(R.string.user_center_visitor_quit_cancel));
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach, so the listener receives events only while the
        // fragment is attached.
        EventDispatcher.register(profileListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.unregister(profileListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the header reflects the latest stored avatar URL; the same
        // default drawable is passed for both fallback images and the load result is ignored.
        HttpUtils.loadAvatar(headIcon, UserCenterManager.getInstance().getAvatarUrl(), R.drawable.default_headimg_icon, R.drawable.default_headimg_icon, new HttpUtils.OnLoadListener() {
            @Override
            public void onLoaded(boolean succ) {

            }
        }, true);
    }

    private void bindHeader(View view) {
        View mainToolbar = view.findViewById(R.id.main_actionbar);
        mainToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popBackStack2();
            }
        });
        headIcon = (NightModeImageView) view.findViewById(R.id.head_icon);
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarDialog();
            }
        });
    }

    private void bindSettingItems(View view) {
        // Row titles are taken by position, 0 through 4 for nickname, age, gender, phone and
        // WeChat, so the array needs at least five entries.
        String[] introArray = SystemUtil.getContext().getResources().getStringArray(R.array.user_center_setting_introduce);
        View usrInfo = view.findViewById(R.id.setting_usr_info);

        nickNameItem = (SettingDetailItem) usrInfo.findViewById(R.id.user_name);
        nickNameItem.setIconResource(R.drawable.setting_head_icon);
        nickNameItem.setTitle(introArray[0]);
        nickNameItem.setResult(UserCenterManager.getInstance().getNickname());
        nickNameItem.setSymbolVisibility(View.VISIBLE);
        nickNameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNicknameDialog(nickNameItem);
            }
        });

        ageItem = (SettingDetailItem) usrInfo.findViewById(R.id.user_age);
        ageItem.setIconResource(R.drawable.setting_age);
        ageItem.setTitle(introArray[1]);
        // Age text is calculateAge of the stored getCity value plus the unit string; with nothing
        // stored it is just the unit.
        ageItem.setResult(calculateAge(UserCenterManager.getInstance().getCity()) + getView().getContext().getString(R.string.user_center_age_unit));
        ageItem.setSymbolVisibility(View.VISIBLE);
        ageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stored value the picker opens at currentTime, otherwise at the stored
                // value.
                if (TextUtils.isEmpty(UserCenterManager.getInstance().getCity())) {
                    birthdayPicker.show(currentTime);
                } else {
                    birthdayPicker.show(UserCenterManager.getInstance().getCity());
                }
            }
        });

        sexItem = (SettingDetailItem) usrInfo.findViewById(R.id.user_sex);
        sexItem.setIconResource(R.drawable.setting_sex);
        sexItem.setTitle(introArray[2]);
        if (TextUtils.isEmpty(UserCenterManager.getInstance().getScore().toString())) {
            sexItem.setResult(getView().getContext().getString(R.string.user_center_unknown));
        } else {
            // genderToText maps codes 1, 2 and 3 to the male, female and unknown labels; any other
            // code yields null.
            sexItem.setResult(genderToText(UserCenterManager.getInstance().getScore()));
        }
        sexItem.setSymbolVisibility(View.VISIBLE);
        sexItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts at the row's current text, or at the unknown label when the
                // row is empty.
                if (TextUtils.isEmpty(sexItem.getResult())) {
                    genderPicker.show(getView().getContext().getString(R.string.user_center_unknown));
                } else {
                    genderPicker.show(sexItem.getResult());
                }
            }
        });

        phoneItem = (SettingDetailItem) usrInfo.findViewById(R.id.user_phone_num);
        phoneItem.setIconResource(R.drawable.setting_phone_num);
        phoneItem.setTitle(introArray[3]);
        // An unbound phone gets a bind prompt that opens the login page at BIND_PHONE; a bound one
        // shows the masked number and is not clickable. A later PhoneNumberEvent moves the row
        // from the first state to the second.
        if (TextUtils.isEmpty(UserCenterManager.getInstance().getMaskedPhone())) {
            phoneItem.setSymbolVisibility(View.VISIBLE);
            phoneItem.setResult(getView().getContext().getString(R.string.user_center_click_bind));
            phoneItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new UserCenterLoginFragment(UserCenterLoginFragment.LoginStep.BIND_PHONE).postAddEvent();
                }
            });
        } else {
            phoneItem.setResult(UserCenterManager.getInstance().getMaskedPhone());
            phoneItem.setClickable(false);
        }

        wechatItem = (SettingDetailItem) usrInfo.findViewById(R.id.user_wechat);
        wechatItem.setIconResource(R.drawable.setting_wechat);
        wechatItem.setSymbolVisibility(View.VISIBLE);
        wechatItem.setTitle(introArray[4]);
        // Shows the WeChat nickname, replaced by the bind prompt when empty; the row stays
        // clickable in both cases, so a tap always starts a new bind.
        wechatItem.setResult(UserCenterManager.getInstance().getWechatNickname());
        if (TextUtils.isEmpty(UserCenterManager.getInstance().getWechatNickname())) {
            wechatItem.setResult(getView().getContext().getString(R.string.user_center_click_bind));
        }
        wechatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Success refreshes the row; the two session codes open the token dialog with
                // 0 or the token-overdue message id, and every other code just toasts.
                UserCenterManager.getInstance().bindWechat(new UserCenterManager.WechatCallback() {
                    @Override
                    public void onResult(UserCenterTypes.ResultCode result) {
                        if (result == UserCenterTypes.ResultCode.Success) {
                            showToastById(R.string.user_center_bind_wechat_success);
                            wechatItem.setResult(UserCenterManager.getInstance().getWechatNickname());
                        } else if (result == UserCenterTypes.ResultCode.WechatBindedByOthers) {
                            showToastById(R.string.user_center_wechat_bind_by_others);
                        } else if (result == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                            showTokenDisabledDialog(0);
                        } else if (result == UserCenterTypes.ResultCode.UserNotLogin) {
                            showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                        } else {
                            showToastById(R.string.user_center_bind_wechat_failed);
                        }
                    }

                    @Override
                    public void onWechatReady() {
                    }
                });
            }
        });
    }

    private void initGenderPicker() {
        genderPicker = new GenderPicker(getActivity(), new GenderPicker.GenderListener() {
            @Override
            public void onSelected(String s) {
                // The row shows the chosen text at once; the callback below then overwrites it
                // with what the manager holds.
                sexItem.setResult(s);
                // genderToCode turns the label back into 1, 2 or 3, with any unmatched text
                // becoming 3.
                UserCenterManager.getInstance().updateScore(genderToCode(sexItem.getResult()), new UserCenterManager.ActionCallback() {
                    @Override
                    public void onResult(UserCenterTypes.ResultCode result) {
                        // The saved gender, the new one on success and the old one otherwise.
                        sexItem.setResult(genderToText(UserCenterManager.getInstance().getScore()));
                        if (result == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                            showTokenDisabledDialog(0);
                        } else if (result == UserCenterTypes.ResultCode.UserNotLogin) {
                            showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                        } else if (result != UserCenterTypes.ResultCode.Success) {
                            showToastById(R.string.user_center_update_failed);
                        }
                    }
                });
            }
        });
        genderPicker.setCyclic(true);
    }

    private void initBirthdayPicker() {
        // Locale.CHINA fixes the digits and layout, keeping later substring offsets valid: 0 to 4
        // for the year, 5 to 10 for month-day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        currentTime = simpleDateFormat.format(new Date());
        // The range runs from the first fixed bound to the moment this page was built, and the
        // hidden time columns leave only a date to pick.
        birthdayPicker = new BirthdayPicker(getActivity(), new BirthdayPicker.DateListener() {
            @Override
            public void onSelected(String s) {
                // Only the ten-character date part is stored, dropping the " HH:mm" suffix; the
                // age row is redrawn only after Success.
                UserCenterManager.getInstance().updateCity(s.substring(0, 10), new UserCenterManager.ActionCallback() {
                    @Override
                    public void onResult(UserCenterTypes.ResultCode result) {
                        if (result == UserCenterTypes.ResultCode.Success) {
                            ageItem.setResult(calculateAge(UserCenterManager.getInstance().getCity()) + getView().getContext().getString(R.string.user_center_age_unit));
                        } else if (result == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                            showTokenDisabledDialog(0);
                        } else if (result == UserCenterTypes.ResultCode.UserNotLogin) {
                            showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                        } else {
                            showToastById(R.string.user_center_update_failed);
                        }
                    }
                });
            }
        }, "1900-01-01 00:00", currentTime);
        birthdayPicker.setCyclic(false);
        birthdayPicker.setTimeVisible(false);
    }

    /**
     * Computes whole years from the leading "yyyy-MM-dd" of the input to today: the year
     * difference, minus one when this year's birthday has not come yet. Null or empty input gives
     * an empty string.
     */
    private String calculateAge(String birthday) {
        if (birthday == null || birthday.isEmpty()) {
            return "";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String curYear = simpleDateFormat.format(new Date()).substring(0, 4);
        String birthdat = birthday.substring(0, 4);
        int age = Integer.parseInt(curYear) - Integer.parseInt(birthdat);
        // Zero-padded MM-dd strings compare in calendar order, e.g. a year difference of 34 drops
        // to 33 when today is 03-01 and the birthday is 07-15. Input shorter than ten characters
        // skips this step and keeps the plain year difference.
        if (birthday.length() >= 10 && simpleDateFormat.format(new Date()).substring(5, 10).compareTo(birthday.substring(5, 10)) < 0) {
            age--;
        }
        return String.valueOf(age);
    }

    private String genderToText(Integer gender) {
        if (gender == null || gender.equals("")) {
            return "";
        }
        switch (gender) {
            case 1:
                return getView().getContext().getString(R.string.user_center_male);
            case 2:
                return getView().getContext().getString(R.string.user_center_female);
            case 3:
                return getView().getContext().getString(R.string.user_center_unknown);
            default:
                return null;
        }
    }

    private Integer genderToCode(String gender) {
        // Matching is against the localized labels, so the picker must hand back exactly these
        // strings; anything else, the unknown label included, maps to 3.
        if (gender.equals(getView().getContext().getString(R.string.user_center_male))) {
            return 1;
        } else if (gender.equals(getView().getContext().getString(R.string.user_center_female))) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Edit dialog prefilled with the stored nickname. Confirm with empty text only shows a toast
     * and leaves the dialog open; otherwise the row shows the new name, the update is sent, and
     * the dialog closes without waiting; the callback then sets the row to the stored nickname on
     * Success.
     */
    private void showNicknameDialog(final SettingDetailItem item) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View bgDialog = inflater.inflate(R.layout.user_center_edit_dialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.time_dialog);
        dialog.setContentView(bgDialog);
        dialog.setCancelable(false);
        // Back does not close the dialog, but a touch outside it does.
        dialog.setCanceledOnTouchOutside(true);
        final NightModeEditText text = (NightModeEditText) bgDialog.findViewById(R.id.dialog_edit);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        if (UserCenterManager.getInstance().getNickname() != null) {
            text.setText(UserCenterManager.getInstance().getNickname());
        }
        bgDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        bgDialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nickName = text.getText().toString();
                if (TextUtils.isEmpty(nickName)) {
                    showToast(getString(R.string.user_center_input_nickname));
                    try {
                        // Sets the private mShowing field declared on the dialog class's
                        // superclass to false by reflection; if the field is missing or
                        // inaccessible the failure is only logged.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);// reflection
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The row shows the typed name before the server answers; only Success
                    // rewrites it from the manager.
                    item.setResult(nickName);
                    UserCenterManager.getInstance().updateNickname(text.getText().toString(), new UserCenterManager.ActionCallback() {
                        @Override
                        public void onResult(UserCenterTypes.ResultCode result) {
                            if (result == UserCenterTypes.ResultCode.Success) {
                                item.setResult(UserCenterManager.getInstance().getNickname());
                            } else if (result == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                                showTokenDisabledDialog(0);
                            } else if (result == UserCenterTypes.ResultCode.UserNotLogin) {
                                showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                            } else {
                                showToastById(R.string.user_center_update_failed);
                            }
                        }
                    });
                    dialog.dismiss();
                }
            }
        });
        bgDialog.findViewById(R.id.clear_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text.setText("");
            }
        });
        dialog.show();
    }

    /**
     * show dialog to choose head icon source
     */
    private void showAvatarDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.time_dialog);
        dialog.setContentView(R.layout.user_center_pop_head_view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Bottom-anchored sheet stretched to the full screen width.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = DeviceInfoUtils.getScreenWidth(getActivity());
        window.setAttributes(param);

        dialog.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 on, the action runs only after the runtime permission is granted and
                // a denial just closes the sheet; older versions act at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtils.requestCameraPermissions(new PermissionUtils.ChangeHmgListener() {
                        @Override
                        public void onGranted() {
                            takePhoto();
                            dialog.dismiss();

                        }

                        @Override
                        public void onDenied() {
                            dialog.dismiss();
                        }
                    });
                } else {
                    takePhoto();
                    dialog.dismiss();
                }

            }
        });
        dialog.findViewById(R.id.choose_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission gate as the camera action, for storage access to the gallery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtils.requestStoragePermissions(new PermissionUtils.ChangeHmgListener() {
                        @Override
                        public void onGranted() {
                            pickImage();
                            dialog.dismiss();
                        }

                        @Override
                        public void onDenied() {
                            dialog.dismiss();
                        }
                    });
                } else {
                    pickImage();
                    dialog.dismiss();
                }

            }
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void pickImage() {
        // Request code 1 sends the picked image's URI to startCrop in onActivityResult.
        Intent cameraIntent = new Intent(Intent.ACTION_PICK, null); // choose image
        cameraIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(cameraIntent, 1);
    }

    private void takePhoto() {
        // Inserts an empty image entry into external MediaStore to get a content URI for the
        // camera app to fill; it is kept in photoUri because the capture result intent need not
        // carry the image.
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        startCameraCapture(photoUri);
    }

    private void startCameraCapture(Uri tmpUri) {
        String sdStatus = Environment.getExternalStorageState();
        // Without mounted external storage no capture starts and the failure toast shows instead.
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // storage available
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Grants the camera app read and write access to the content URI it must fill.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, 2);
        } else {
            showToastById(R.string.user_center_update_failed);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // gallery
                    if (intent != null && intent.getData() != null) {
                        startCrop(intent.getData());
                    }
                    break;
                case 2: // camera
                    startCrop(photoUri);
                    break;
                case 3: // clip
                    if (intent != null) {
                        uploadAvatar(intent);
                    }
                    break;
                default:
                    showToastById(R.string.user_center_update_failed);
                    break;
            }
        } else {
            showToastById(R.string.user_center_update_failed);
        }
    }

    /**
     * Writes the bitmap as PNG, for which the quality value is ignored, to a fixed name in the
     * external storage root, deleting any previous file first. Returns null for a null bitmap or
     * when opening or writing fails.
     */
    private File saveBitmapToFile(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the image from cropUri, not from the given intent; if the file cannot be opened or
     * decoded the bitmap stays null, saveBitmapToFile returns null and the failure toast shows.
     */
    private void uploadAvatar(Intent intent) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getView().getContext().getContentResolver().openInputStream(cropUri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        // Same path as the crop output set in startCrop, so the decoded image is written back over
        // the file it was read from.
        File headimage = saveBitmapToFile(bitmap, "headimage");
        if (headimage == null) {
            showToastById(R.string.user_center_update_failed);
            return;
        }

        UserCenterManager.getInstance().uploadAvatar(headimage, new UserCenterManager.ActionCallback() {
            @Override
            public void onResult(UserCenterTypes.ResultCode result) {
                if (result == UserCenterTypes.ResultCode.Success) {
                    // On Success the header is reloaded from the new avatar URL.
                    HttpUtils.loadAvatar(headIcon, UserCenterManager.getInstance().getAvatarUrl(), R.drawable.default_headimg_icon, R.drawable.default_headimg_icon, new HttpUtils.OnLoadListener() {
                        @Override
                        public void onLoaded(boolean succ) {

                        }
                    }, true);

                } else if (result == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                    showTokenDisabledDialog(0);
                } else if (result == UserCenterTypes.ResultCode.UserNotLogin) {
                    showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                } else {
                    showToastById(R.string.user_center_update_failed);
                }
            }
        });
    }

    // picture crop
    private void startCrop(Uri uri) {
        // Sends the image to an activity handling the CROP action for a square 300x300 PNG, scaled
        // up when smaller, written to cropUri instead of returned in the intent; request code 3
        // then leads to uploadAvatar.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1); // ratio
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300); // output picture size
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());// output format
        // A file URI in the external storage root, rebuilt each time, so only the latest crop is
        // read by uploadAvatar.
        cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/" + "headimage");// clip output directory
        intent.putExtra("output", cropUri);
        startActivityForResult(intent, 3);
    }
}
