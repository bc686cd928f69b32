/*
 * Shows a recharge screen where the user enters or picks a mobile number and then sees
 * data-traffic plans and prepaid top-up amounts in two tabs. The input watcher formats the number
 * as "xxx xxxx xxxx". Once the text reaches 13 characters it either starts both server queries or,
 * for a number that fails the mobile-number check, fills both static lists with built-in defaults.
 * Each loader or default filler replaces its static list and then, if a handler has been
 * registered through the setters, sends it a message. The message code tells whether server data
 * or default data arrived.
 */
package com.belretra.traffic.view.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretra.traffic.adapter.ChildViewPager;
import com.belretra.traffic.adapter.TabPagerAdapter;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Prepaid;
import com.belretra.traffic.bean.Traffic;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.fragments.PrepaidFragment;
import com.belretra.traffic.view.fragments.TrafficFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity {
	/**
	 * Digits-only copy of the entered number, with spaces removed. It is static, so every instance
	 * of this activity shares the latest value.
	 */
	public static String phoneNumber = "";
	/**
	 * Static plan lists rewritten in place by the loaders and default fillers. Code that holds a
	 * reference sees the new contents after the handler message arrives.
	 */
	public static List<Traffic> trafficList = new ArrayList<>();
	public static List<Prepaid> prepaidList = new ArrayList<>();
	/**
	 * Set to true once either query returns a non-empty array. Nothing in this class resets it to
	 * false.
	 */
	public boolean dataLoaded;
	private AutoCompleteTextView phoneInput;
	private ImageView contactIcon;
	private TextView contactNameView;
	private TextView addressView;
	private String defaultPhone = "";
	/**
	 * Handlers stay null until the setters are called. Until then the lists are still filled, but
	 * no notification is sent.
	 */
	private Handler trafficHandler = null;
	private Handler prepaidHandler = null;

	/**
	 * Matches the space-stripped number exactly against contact phone entries. The name of the
	 * first match is shown, and on no match the label is left as it is.
	 */
	private void lookupContactName(String s) {
		String number = s.replace(" ", "");
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
				new String[]{number}, null);
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			contactNameView.setText(cursor.getString(columnIndex));
		}
		cursor.close();
	}

	/**
	 * Parses the response as a JSON array of plan objects. A non-empty array replaces the traffic
	 * list. An empty array, a parse error or an API error all fall back to the six default sizes.
	 */
	private void loadTrafficPlans(String phone) {
		ApiService.queryFlowRecharge(phone, new ApiCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResponse(String ret) {
				try {
					JSONArray array = new JSONArray(ret);
					Logger.log("====Traffic array=====", array.length() + "");
					// The list is cleared only after a non-empty response arrives, so an empty
					// reply is handled by the default filler instead.
					if (array.length() > 0) {
						dataLoaded = true;
						trafficList.clear();
						for (int i = 0; i < array.length(); i++) {
							Traffic t = new Traffic();
							JSONObject object = array.getJSONObject(i);
							t.setId(object.getString("llczsxid"));
							t.setBdid(object.getString("bdllczsxid"));
							t.setTraffic(object.getString("size"));
							t.setDiscountPriceLocal(object.getString("bdprice"));
							t.setDiscountPriceNational(object.getString("price"));
							t.setOperator(object.getString("yysStr"));
							t.setProvince(object.getString("provincename"));
							// The discount flag is true only for the integer 1. Any other value,
							// such as 0 or 2, gives false.
							if (object.getInt("ifyh") == 1) {
								t.setDiscount(true);
							} else {
								t.setDiscount(false);
							}
							trafficList.add(t);
						}
						// The area label is built from the first plan's province followed by its
						// operator, and the list is known to be non-empty here.
						addressView.setText(trafficList.get(0).getProvince() + trafficList.get(0).getOperator());
						Message msg = new Message();
						// The handler receives the list's string form, not the list object, and
						// message code 1020 marks server-loaded traffic plans.
						msg.obj = trafficList.toString();
						msg.what = 1020;
						if (trafficHandler != null) {
							trafficHandler.sendMessage(msg);
						}
					} else {
						fillDefaultTraffic();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					fillDefaultTraffic();
				}
			}

			@Override
			public void onFinish() {

			}

			@Override
			protected void onError() {
				fillDefaultTraffic();
				ToastUtils.showToast(errorMessage);
			}
		});
	}

	/**
	 * Works like the traffic loader but fills prepaid entries from the pid, size and price fields.
	 * Message code 1022 marks success, and the fallback is the eight default amounts.
	 */
	private void loadPrepaidPlans(final String phone) {
		ApiService.queryPrepaidPlans(phone, new ApiCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResponse(String ret) {
				try {
					JSONArray array = new JSONArray(ret);
					Logger.log("====bill array=====", array.length() + "");
					if (array.length() > 0) {
						dataLoaded = true;
						prepaidList.clear();
						for (int i = 0; i < array.length(); i++) {
							Prepaid p = new Prepaid();
							JSONObject object = array.getJSONObject(i);
							p.setPid(object.getString("pid"));
							p.setMoney(object.getString("size"));
							p.setDiscountMoney(object.getString("price"));
							prepaidList.add(p);
						}
						Message msg = new Message();
						msg.obj = prepaidList.toString();
						msg.what = 1022;
						if (prepaidHandler != null) {
							prepaidHandler.sendMessage(msg);
						}
					} else {
						fillDefaultPrepaid();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					fillDefaultPrepaid();
				}
			}

			@Override
			public void onFinish() {

			}

			@Override
			protected void onError() {
				fillDefaultPrepaid();
				ToastUtils.showToast(errorMessage);
			}
		});
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.recharge_center));
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Refills the traffic list with six entries whose only field set is the size, from 30 up to
	 * 1024. It then sends code 1021 so listeners can tell default data from server data.
	 */
	private void fillDefaultTraffic() {
		addressView.setText("");
		trafficList.clear();
		for (int i = 0; i < 6; i++) {
			Traffic t = new Traffic();
			if (i == 0) {
				t.setTraffic("30");
			} else if (i == 1) {
				t.setTraffic("50");
			} else if (i == 2) {
				t.setTraffic("100");
			} else if (i == 3) {
				t.setTraffic("200");
			} else if (i == 4) {
				t.setTraffic("500");
			} else if (i == 5) {
				t.setTraffic("1024");
			}
			trafficList.add(t);
		}
		Message msg = new Message();
		msg.obj = trafficList.toString();
		msg.what = 1021;
		if(trafficHandler != null) {
			trafficHandler.sendMessage(msg);
		}
	}

	/**
	 * Refills the prepaid list with eight amounts, from 10 to 500, each with a discounted price
	 * equal to its face value, such as 50 and "50.00". It sends code 1023 and also clears the area
	 * label.
	 */
	private void fillDefaultPrepaid() {
		addressView.setText("");
		prepaidList.clear();
		for (int i = 0; i < 8; i++) {
			Prepaid p = new Prepaid();
			if (i == 0) {
				p.setMoney("10");
				p.setDiscountMoney("10.00");
			} else if (i == 1) {
				p.setMoney("20");
				p.setDiscountMoney("20.00");
			} else if (i == 2) {
				p.setMoney("30");
				p.setDiscountMoney("30.00");
			} else if (i == 3) {
				p.setMoney("50");
				p.setDiscountMoney("50.00");
			} else if (i == 4) {
				p.setMoney("100");
				p.setDiscountMoney("100.00");
			} else if (i == 5) {
				p.setMoney("200");
				p.setDiscountMoney("200.00");
			} else if (i == 6) {
				p.setMoney("300");
				p.setDiscountMoney("300.00");
			} else if (i == 7) {
				p.setMoney("500");
				p.setDiscountMoney("500.00");
			}
			prepaidList.add(p);
		}
		Message msg = new Message();
		msg.obj = prepaidList.toString();
		msg.what = 1023;
		if(prepaidHandler!= null) {
			prepaidHandler.sendMessage(msg);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_recharge;
	}

	@Override
	protected void initView() {
		setupToolbar();
		phoneInput = (AutoCompleteTextView) findViewById(R.id.phone_number);
		// The cursor stays hidden until the field is tapped.
		phoneInput.setCursorVisible(false);
		phoneInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneInput.setCursorVisible(true);
			}
		});
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any edit clears the contact name first, so a stale name never stays next to a
				// changed number.
				contactNameView.setText("");
			}


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString();

				// The number is read from the widget before any reformatting below. Since spaces
				// are stripped, "138 1234 5678" becomes "13812345678".
				phoneNumber = phoneInput.getText().toString().trim().replaceAll(" ", "");

				// Format as "xxx xxxx xxxx" while typing
				int strLength = str.length();
				// Typing a fourth digit, as in "1381", gives "138 1". Deleting back to "138 "
				// drops the trailing space and leaves "138". The setText call re-enters this
				// watcher with length 5 or 3, and neither matches a branch, so the recursion
				// stops.
				if (strLength == 4) {
					String fourthChar = str.substring(3);
					if (fourthChar.equals(" ")) {
						str = str.substring(0, 3);
						phoneInput.setText(str);
						phoneInput.setSelection(str.length());
					} else {
						str = str.substring(0, 3) + " " + str.substring(3);
						phoneInput.setText(str);
						phoneInput.setSelection(str.length());
					}
				} else if (strLength == 9) {
					String ninthChar = str.substring(8);
					if (ninthChar.equals(" ")) {
						str = str.substring(0, 8);
						phoneInput.setText(str);
						phoneInput.setSelection(str.length());
					} else {
						str = str.substring(0, 8) + " " + str.substring(8);
						phoneInput.setText(str);
						phoneInput.setSelection(str.length());
					}
				} else if (strLength == 13) {
					if (StringUtils.isMobileNumber(phoneNumber)) {
						loadTrafficPlans(phoneNumber);
						loadPrepaidPlans(phoneNumber);
						// The label can only show the default-number text when defaultPhone
						// matches. defaultPhone starts empty, and the contact lookup that follows
						// may overwrite the label.
						if (defaultPhone.equals(phoneNumber)) {
							contactNameView.setText("默认号码");
						}
						lookupContactName(phoneInput.getText().toString().trim());
					} else {
						fillDefaultPrepaid();
						fillDefaultTraffic();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		contactNameView = (TextView) findViewById(R.id.text_phone_name);
		addressView = (TextView) findViewById(R.id.text_phone_addr);
		contactIcon = findView(R.id.iv_contact);
		contactIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				// Request code 1 is the code that onActivityResult checks for.
				startActivityForResult(i, 1);
			}
		});

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

		List<String> titles = new ArrayList<>();
		List<Fragment> fragments = new ArrayList<>();
		// Tab order and fragment order are built together, so tab 0 is traffic and tab 1 is
		// prepaid. The adapter then pairs titles with fragments by index.
		for (int i = 0; i < 2; i++) {
			String title;
			Fragment fragment;
			if (i == 0) {
				title = getString(R.string.recharge_flow);
				fragment = new TrafficFragment();
			} else {
				title = getString(R.string.recharge_tel_fare);
				fragment = new PrepaidFragment();
			}
			tabLayout.addTab(tabLayout.newTab().setText(title));
			titles.add(title);
			fragments.add(fragment);
		}
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), titles, fragments);
		ChildViewPager viewPager = (ChildViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Handles the contact picker by reading the chosen entry's number and display name. It strips
	 * dashes and spaces and any country prefix, then writes the result back formatted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				String[] contacts = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.PhoneLookup
								.DISPLAY_NAME};
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = contentResolver.query(uri, contacts, null, null, null);
				cursor.moveToFirst();
				int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				if(cursor.getCount() <= phoneIndex) {
					ToastUtils.showToast(getString(R.string.get_phone_num_error));
				}else {
					// For example, "+86 138-1234-5678" becomes "+8613812345678" at this step.
					String phoneNumber = cursor.getString(phoneIndex).replaceAll("-", "").replaceAll(" ", "");
					// A number beginning "86" loses those two digits, so "8613812345678" becomes
					// "13812345678". The "+86" check below then handles "+8613812345678".
					if ("86".equals(phoneNumber.substring(0, 2))) {
						phoneNumber = phoneNumber.substring(2);
					}
					if ("+86".equals(phoneNumber.substring(0, 3))) {
						phoneNumber = phoneNumber.substring(3);
					}
					int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					String contactName = cursor.getString(nameIndex);
					if (StringUtils.isMobileNumber(phoneNumber)) {
						// Setting the text re-runs the watcher at length 13, which starts both
						// plan queries and the contact lookup.
						phoneInput.setText(phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3, 7) + " " +
								phoneNumber.substring(7, 11));
						phoneInput.setSelection(phoneInput.getText().toString().length());
						// The name is set after setText because the watcher's beforeTextChanged
						// clears the label.
						contactNameView.setText(contactName);
						RechargeActivity.phoneNumber = phoneNumber;
					}else {
						ToastUtils.showToast("请输入正确手机号码");
					}
				}
				cursor.close();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The setters register the receivers for list-update messages. Only the most recently set
	 * handler of each kind is notified.
	 */
	public void setTrafficHandler(Handler handler) {
		trafficHandler = handler;
	}

	public void setPrepaidHandler(Handler handler) {
		prepaidHandler = handler;
	}
}
