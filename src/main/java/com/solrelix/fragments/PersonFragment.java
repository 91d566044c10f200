/*
 * Builds the personal settings page. It inflates the layout, hides the back icon, restores the
 * saved confirm-action switch and sends taps on each row to a separate activity. findView must run
 * first in onCreateView, because it fills every view field and creates the preference store msp
 * that both the switch restore and the switch listener use. Toggling the switch writes its state
 * straight back to the settings preferences.
 */
package com.solrelix.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrelix.easypark.ActivityMessage;
import com.solrelix.easypark.R;
import com.solrelix.login.AccountManager;
import com.solrelix.otherpage.ActivityAboutMe;
import com.solrelix.otherpage.ActivityEdtionIntro;
import com.solrelix.otherpage.ActivityFeedback;
import com.solrelix.switchbutton.SwitchButton;
import com.solrelix.utils.MySharePreferences;

public class PersonFragment extends Fragment {

  private RelativeLayout accountManager;
  private ImageView back;
  private RelativeLayout myMessage;
  private RelativeLayout feedback;
  private RelativeLayout aboutMe;
  private RelativeLayout editionIntroduce;
  private SwitchButton confirmAction;
  /**
   * Static, so every instance of this fragment shares it; findView replaces it each time a view is
   * created.
   */
  private static MySharePreferences msp;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View personLayout =
        inflater.inflate(R.layout.fragment_person, container, false);
    findView(personLayout);
    // The layout's back icon is hidden on this page.
    back.setVisibility(View.INVISIBLE);
    // The layout's default switch state is overwritten only when a value was saved before; on
    // first use it stays as inflated.
    if (msp.containsKey(MySharePreferences.CONFIRM_ACTION)){
      confirmAction.setChecked(msp.getBoolean(MySharePreferences.CONFIRM_ACTION));
    }
    setListener();
    return personLayout;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void findView(View view) {
    accountManager =
        (RelativeLayout) view.findViewById(R.id.account_maneger);
    back = (ImageView) view.findViewById(R.id.left_back_iv);
    myMessage = (RelativeLayout) view.findViewById(R.id.my_message);
    feedback = (RelativeLayout) view.findViewById(R.id.user_feedback);
    aboutMe = (RelativeLayout) view.findViewById(R.id.about_us);
    editionIntroduce = (RelativeLayout) view.findViewById(R.id.edition_introduce);
    confirmAction = (SwitchButton) view.findViewById(R.id.confirm_action);
    msp = new MySharePreferences(getActivity(), MySharePreferences.SP_SETTING);
  }

  private void setListener() {
    // A single listener serves every row. It picks the target activity by the clicked view's id,
    // and any other id does nothing.
    View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.account_maneger:
            startActivity(new Intent().setClass(getActivity(),
                AccountManager.class));
            break;
          case R.id.my_message:
            startActivity(new Intent().setClass(getActivity(),
                ActivityMessage.class));
            break;
            case R.id.edition_introduce:
                startActivity(new Intent().setClass(getActivity(),
                        ActivityEdtionIntro.class));
                break;
            case R.id.about_us:
                startActivity(new Intent().setClass(getActivity(),
                        ActivityAboutMe.class));
                break;
            case R.id.user_feedback:
                startActivity(new Intent().setClass(getActivity(),
                        ActivityFeedback.class));
                break;

          default:
            break;
        }
      }
    };
    accountManager.setOnClickListener(clickListener);
    myMessage.setOnClickListener(clickListener);
    feedback.setOnClickListener(clickListener);
    aboutMe.setOnClickListener(clickListener);
    editionIntroduce.setOnClickListener(clickListener);
    // Registered after the initial setChecked in onCreateView, so restoring the saved value does
    // not trigger a write.
    confirmAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the field instead of the isChecked argument; both refer to the same switch.
        msp.setBoolean(MySharePreferences.CONFIRM_ACTION, confirmAction.isChecked());
      }
    });
  }

}
