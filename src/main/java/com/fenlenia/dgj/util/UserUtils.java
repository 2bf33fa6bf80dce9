/*
 * Resolves a username to a User_huanxin from the application's contact list and loads that user's
 * avatar into an ImageView with Picasso.
 */
package com.fenlenia.dgj.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.ui.User_huanxin;

public class UserUtils
{
  public static User_huanxin getUserInfo(String username)
  {
    // An unknown username gets a new User_huanxin, which is not added to the contact list.
    User_huanxin user = DGJApplication.getInstance().getContactList().get(username);
    if (user == null) {
      user = new User_huanxin(username);
    }
    if (user != null) {
      // The nick is set to the username every time, even for contacts found in the list.
      user.setNick(username);
    }
    return user;
  }

  public static void setUserAvatar(Context context, String username, ImageView imageView)
  {
    User_huanxin user = getUserInfo(username);
    if (user != null) {
      // icon_head shows as the placeholder until Picasso loads the avatar.
      Picasso.with(context).load(user.getAvatar()).placeholder(R.drawable.icon_head).into(imageView);
    }
    else {
      Picasso.with(context).load(R.drawable.icon_head).into(imageView);
    }
  }
}
