/*
 * Builds and shows the app's modal dialogs from layout resources, filling in titles and messages
 * and wiring each button to a caller-supplied Runnable or callback. Every show method creates a
 * fresh Dialog, stores it in the one static field and shows it, so isDialogShowing and
 * dismissDialog only see the most recently shown dialog; an earlier one is replaced in the field
 * without being dismissed. Button handlers dismiss first and then run their action. Where a cancel
 * listener is set, it handles back-press or outside-touch cancellation, which dismiss() alone does
 * not trigger. Every action is checked for null before it runs.
 */
package com.elvimex.playbook.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;

import java.util.ArrayList;

public class DialogManager {
	/**
	 * Holds the last dialog shown by any method here. It is null until the first show call and
	 * still points at a dismissed dialog afterwards, which is why isDialogShowing also tests
	 * isShowing().
	 */
	private static Dialog mDialog;
	public static boolean isDialogShowing(){
		return mDialog != null && mDialog.isShowing();
	}
	
	/**
	 * Acts only on the latest dialog; before any show call it does nothing.
	 */
	public static void dismissDialog(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}

	public static void showWhetherAddDialog(Context context, String title,
			final Runnable notAdd, final Runnable add, final Runnable cancel) {
		// Asks whether to add the titled book. notAdd and add run after their buttons close the
		// dialog; cancel runs only when the user cancels without pressing either button.
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.dialog_layout);

		TextView tv = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		// The title is substituted into the book_title format string rather than shown raw.
		tv.setText(context.getResources()
				.getString(R.string.book_title, title));
		message.setText(R.string.dialog_add_book);

		TextView negative = (TextView) mDialog.findViewById(R.id.dialog_negative);
		negative.setText(R.string.dialog_no_add);
		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(notAdd != null){
					notAdd.run();
				}
			}
		});

		TextView positive = (TextView) mDialog.findViewById(R.id.dialog_positive);
		positive.setText(R.string.dialog_add);
		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (add != null) {
					add.run();
				}
			}
		});
		// Button presses close through dismiss(), which does not fire this listener, so cancel
		// never runs alongside notAdd or add.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancel != null) {
					cancel.run();
				}
			}
		});
		
		mDialog.show();
	}

	/**
	 * 当网络错误时
	 * 
	 * @param context
	 * @param ok
	 */
	public static void showNetWorkErrorDialog(Context context,
			final Runnable ok) {
		// No cancel listener is set here, so backing out of this dialog closes it without running
		// ok.
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.message_ok_dialog);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		title.setText(R.string.dialog_network_error);
		message.setText(R.string.dialog_check_network);

		mDialog.findViewById(R.id.dialog_positive).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						if (ok != null) {
							ok.run();
						}
					}
				});
		mDialog.show();
	}

	/**
	 * 选择播放方式的对话框
	 * 
	 * @param context
	 * @param page
	 * @param auto
	 */
	public static void showChoicePlayModel(Context context,
			final Runnable page, final Runnable auto) {
		// Offers two play modes, page and auto, with no cancel listener, so cancelling runs
		// neither action.
		mDialog = new Dialog(context, R.style.choiceDialog);
		mDialog.setContentView(R.layout.play_model_layout);
		Window dialogWindow = mDialog.getWindow();
		LayoutParams params = dialogWindow.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		
		// Full width plus bottom gravity lays the window out as a strip along the bottom edge of
		// the screen.
		dialogWindow.setGravity(Gravity.BOTTOM);
		mDialog.findViewById(R.id.model_page).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(page != null){
					page.run();
				}
			}
		});
		mDialog.findViewById(R.id.model_auto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(auto != null){
					auto.run();
				}
			}
		});
		
		mDialog.show();
	}
	
	/**
	 * 用于选择不同朗读者对应的不同配音
	 * @param context
	 * @param mBookInfo
	 * @param itemCallBack
	 */
	public static void showSoundChoiceDialog(Context context, BookInfo mBookInfo, CallBack<Integer> itemCallBack){
		// Lists one tappable row per audio of the book, followed by a cancel row. Tapping a row
		// dismisses the dialog and passes that row's index in getAudios() to itemCallBack.
		mDialog = new Dialog(context, R.style.choiceDialog);
		mDialog.setContentView(R.layout.audio_choice);
		Window dialogWindow = mDialog.getWindow();
		LayoutParams params = dialogWindow.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		
		dialogWindow.setGravity(Gravity.BOTTOM);
		ViewGroup audioList = (ViewGroup) mDialog.findViewById(R.id.audio_list);
		ArrayList<AudioInfo> audios = mBookInfo.getAudios();
		// Each pass adds a row and a divider beneath it. For three audios the container receives
		// row, divider, row, divider, row, divider and then the cancel row; with an empty list
		// only the cancel row appears.
		for(int i = 0 ; i < audios.size(); i++){
			TextView item = new TextView(context);
			// Row height comes from the item_height dimension, truncated from float pixels to int.
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.item_height));
			item.setLayoutParams(layoutParams);
			item.setGravity(Gravity.CENTER);
			item.setTextColor(0xFFFF553A);
			item.setTextSize(18);
			item.setBackgroundResource(R.drawable.btn_selector);
			
			AudioInfo audioInfo = audios.get(i);
			item.setText(audioInfo.getAnchor());
			// The tag carries the row's position so the listener can report which audio was
			// chosen; for the second audio the value is 1.
			item.setTag(i);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					if(itemCallBack != null){
						itemCallBack.doCallBack((Integer)v.getTag());
					}
				}
			});
			audioList.addView(item);
			
			View line = new View(context);
			layoutParams.height = 1;
			line.setLayoutParams(layoutParams);
			line.setBackgroundColor(0xFFD5D5D5);
			audioList.addView(line); 
		}

		// The closing row only dismisses and reports nothing to itemCallBack. No cancel listener
		// is set, so backing out is equally silent.
		TextView item = new TextView(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.item_height));
		item.setLayoutParams(layoutParams);
		item.setGravity(Gravity.CENTER);
		item.setTextColor(0xFF545454);
		item.setTextSize(18);
		item.setBackgroundResource(R.drawable.btn_selector);
		item.setText(R.string.cancel);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		audioList.addView(item);
		
		mDialog.show();
	}
	
	/**
	 * 绘本准备提示对话框，可选择不再提醒
	 * 
	 * @param context
	 * @param ok
	 */
	public static void showPrepareDialog(Context context, String title,
			final Runnable notRemind, final Runnable ok, final Runnable cancel) {
		// Follows the same flow as the add prompt but uses the prepare_dialog layout, whose button
		// labels come from the layout itself. notRemind is wired to the negative button.
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.prepare_dialog);
		TextView tv = (TextView) mDialog.findViewById(R.id.title);
		tv.setText(context.getResources()
				.getString(R.string.book_title, title));
		
		mDialog.findViewById(R.id.dialog_negative).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(notRemind != null){
					notRemind.run();
				}
			}
		});
		mDialog.findViewById(R.id.dialog_positive).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (ok != null) {
					ok.run();
				}
			}
		});
		
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancel != null) {
					cancel.run();
				}
			}
		});
		
		mDialog.show();
	}

	/**
	 * 删除绘本时的确认对话框
	 * 
	 * @param context
	 */
	public static void showDeleteBookDialog(Context context,
			BookInfo bookInfo, final Runnable delete, final Runnable cancel) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.dialog_layout);

		TextView tv = (TextView) mDialog.findViewById(R.id.title);
		// A null or empty name falls back to a fixed title string instead of formatting an empty
		// name.
		if(bookInfo.getName() != null && bookInfo.getName().length() > 0){
			tv.setText(context.getResources().getString(R.string.book_title, bookInfo.getName()));
		}else{
			tv.setText(R.string.making_unknown_book_title);
		}
		
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		message.setText(R.string.dialog_delete_tips);

		TextView negative = (TextView) mDialog.findViewById(R.id.dialog_negative);
		negative.setText(R.string.cancel);
		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(cancel != null){
					cancel.run();
				}
			}
		});

		TextView positive = (TextView) mDialog.findViewById(R.id.dialog_positive);
		positive.setText(R.string.delete);
		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (delete != null) {
					delete.run();
				}
			}
		});
		
		// cancel is shared by the negative button and by cancellation, so the caller sees the same
		// outcome for both.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancel != null) {
					cancel.run();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * 用户退出登录时的确认对话框
	 * 
	 * @param context
	 */
	public static void showUserLogoutDialog(Context context, UserInfo user,
			final Runnable logout, final Runnable cancel) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.dialog_layout);

		TextView tv = (TextView) mDialog.findViewById(R.id.title);
		// The nickname is shown as is, not run through a format string.
		tv.setText(user.getNickName());

		TextView message = (TextView) mDialog.findViewById(R.id.message);
		message.setText(R.string.weixin_logout_tips);

		TextView negative = (TextView) mDialog.findViewById(R.id.dialog_negative);
		negative.setText(R.string.cancel);
		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if(cancel != null){
					cancel.run();
				}
			}
		});

		TextView positive = (TextView) mDialog.findViewById(R.id.dialog_positive);
		positive.setText(R.string.logout);
		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (logout != null) {
					logout.run();
				}
			}
		});
		
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancel != null) {
					cancel.run();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * 当找不到扫描结果对应的绘本时
	 * 
	 * @param context
	 * @param ok
	 */
	public static void showUnKnownBookDialog(Context context, final Runnable ok) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.message_ok_dialog);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		title.setText(R.string.scan_unknown_result_title);
		message.setText(R.string.scan_unknown_result);

		mDialog.findViewById(R.id.dialog_positive).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						if (ok != null) {
							ok.run();
						}
					}
				});

		// Cancelling also runs ok, so the caller's follow-up happens however this dialog is
		// closed.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ok != null) {
					ok.run();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * 当扫到了不存在的二维码
	 * 
	 * @param context
	 * @param ok
	 */
	public static void showNoExistenceDialog(Context context, final Runnable ok) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.message_ok_dialog);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		title.setText(R.string.scan_no_existence_title);
		message.setText(R.string.scan_no_existence);

		mDialog.findViewById(R.id.dialog_positive).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						if (ok != null) {
							ok.run();
						}
					}
				});

		// As in the unknown-book dialog, cancellation and the button both lead to ok.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ok != null) {
					ok.run();
				}
			}
		});
		mDialog.show();
	}

	/**
	 * 当有新消息时
	 * 
	 * @param context
	 * @param ok
	 */
	public static void showNewMessageDialog(Context context, final Runnable ok) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.message_ok_dialog);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		title.setText(R.string.message_new_title);
		message.setText(R.string.message_tip);

		mDialog.findViewById(R.id.dialog_positive).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						if (ok != null) {
							ok.run();
						}
					}
				});
		// ok runs on cancel too, so dismissing the notice by back press still counts as
		// acknowledged.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ok != null) {
					ok.run();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * 当正在制作绘本时
	 * 
	 * @param context
	 * @param ok
	 */
	public static void showStartMakingDialog(Context context, final Runnable ok) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.message_ok_dialog);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		title.setText(R.string.want_looking_dialog_title);
		message.setText(R.string.want_looking_dialog_tips);

		mDialog.findViewById(R.id.dialog_positive).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						if (ok != null) {
							ok.run();
						}
					}
				});

		// Cancellation runs ok, same as the button.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ok != null) {
					ok.run();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * 当制作了绘本后
	 * 
	 * @param context
	 * @param close
	 */
	public static void showMakingResultDialog(Context context, int type, int seconds, final Runnable close) {
		// Shows the result of making a book: an image and message chosen by type, plus an
		// elapsed-time line when seconds is in range.
		mDialog = new Dialog(context, R.style.makingResultDialog);
		mDialog.setContentView(R.layout.making_result_dialog);
		View image = mDialog.findViewById(R.id.image);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		TextView usedTime = (TextView) mDialog.findViewById(R.id.used_time);
		
		String timeString;
		// The time line shows only for values from 1 up to BookInfo.MAKING_TIME_OUT; zero,
		// negatives or anything larger hide it.
		if(seconds > 0 && seconds <= BookInfo.MAKING_TIME_OUT){
			// Whole hours take priority over minutes. 4000 seconds gives hh = 1 and the hour
			// format with 1; 150 seconds gives hh = 0 and mm = 2. Under an hour the modulo has no
			// effect, and anything below 60 seconds shows 0 minutes.
			int hh = seconds/3600;
			if(hh > 0){
				timeString = context.getString(R.string.making_book_hour_f, hh);
			}else{
				int mm = (seconds / 60) % 60;
				timeString = context.getString(R.string.making_book_minute_f, mm);
			}
			// The unit string is then nested inside the used-time format, so two format strings
			// combine into the final text.
			timeString = context.getString(R.string.message_used_time_f, timeString);
			
			usedTime.setText(timeString);
		}else{
			usedTime.setVisibility(View.GONE);
		}
		
		// Two type values share the ok image and two share the sorry image, differing only in
		// message. A type matching none of the four cases leaves the image and message as the
		// layout defines them.
		switch (type) {
		case BookInfo.CAN_AUTO_LISTEN:
			image.setBackgroundResource(R.drawable.img_book_ok);
			message.setText(R.string.message_book_sound_tip);
			break;

		case BookInfo.CAN_PAGE_LISTEN:
			image.setBackgroundResource(R.drawable.img_book_ok);
			message.setText(R.string.message_book_checked_tip);
			break;
		case BookInfo.NOT_MAKE_BOOK:
			image.setBackgroundResource(R.drawable.img_book_sorry);
			message.setText(R.string.message_book_not_find_tip);
			break;
			
		case BookInfo.NOT_PICTURE_BOOK:
			image.setBackgroundResource(R.drawable.img_book_sorry);
			message.setText(R.string.message_book_unknown_tip);
			break;
		}

		mDialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (close != null) {
					close.run();
				}
			}
		});

		// close runs once, whether the user presses the close view or cancels the dialog.
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (close != null) {
					close.run();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * 删除绘本录音记录时
	 * 
	 * @param context
	 */
	public static void showDeleteRecordDialog(Context context,
			final Runnable delete, final Runnable cancel) {
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(R.layout.dialog_layout);

		TextView title = (TextView) mDialog.findViewById(R.id.title);
		// The title view is hidden, so only the message and the two buttons remain.
		title.setVisibility(View.GONE);

		TextView message = (TextView) mDialog.findViewById(R.id.message);
		message.setText(R.string.record_delete_tip);

		TextView negative = (TextView) mDialog
				.findViewById(R.id.dialog_negative);
		negative.setText(R.string.cancel);
		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (cancel != null) {
					cancel.run();
				}
			}
		});

		TextView positive = (TextView) mDialog
				.findViewById(R.id.dialog_positive);
		positive.setText(R.string.delete);
		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (delete != null) {
					delete.run();
				}
			}
		});

		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancel != null) {
					cancel.run();
				}
			}
		});

		mDialog.show();
	}
}
