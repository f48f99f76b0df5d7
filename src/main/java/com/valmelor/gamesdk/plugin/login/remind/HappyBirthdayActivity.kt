/*
 * Shows a birthday greeting for the cached user profile and records that it has been shown. It
 * picks the portrait or landscape layout from the game's orientation and chooses the greeting text
 * by VIP level.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.ktx.loadFormUrl
import com.valmelor.gamesdk.plugin.base.ui.BaseActivity
import com.valmelor.gamesdk.plugin.login.R

/**
 * “生日快乐”
 *
 * 格式化信息：@string/fmt_birth_award_normal, @string/fmt_birth_award_vip
 */
class HappyBirthdayActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(
        if (PluginHostCompat.gameActivityOrientation == Configuration.ORIENTATION_PORTRAIT) {
          R.layout.activity_happy_birthday
        } else {
          R.layout.activity_happy_birthday_land
        }
    )
    val birthImage = findViewById<ImageView>(R.id.birth_image)
    (birthImage.background as AnimationDrawable).start()
    val birthAvatar = findViewById<ImageView>(R.id.birth_avatar)
    val birthUsername = findViewById<TextView>(R.id.birth_username)
    val birthGreeting = findViewById<TextView>(R.id.birth_greeting)
    val userProfile = PluginCache.getUserProfile()
    birthAvatar.loadFormUrl(userProfile.avatar)
    birthUsername.text = userProfile.username
    val levelOfVip = userProfile.vipLevel
    // VIP level 3 and above gets the VIP award text filled with vipPercent and vipMoney; level 2,
    // for example, gets the plain text with no arguments.
    val birthGreetingText =
        if (levelOfVip >= 3) {
          getString(
              R.string.fmt_birth_award_vip,
              userProfile.vipPercent,
              userProfile.vipMoney)
        } else {
          getString(R.string.fmt_birth_award_normal)
        }
    birthGreeting.text = birthGreetingText
    findViewById<View>(R.id.birth_close).setOnClickListener { finish() }
    // HappyBirthdayRemindHandling checks this flag, so once it is set that handler stops launching
    // the greeting.
    Prefs.putBoolean("BIRTH_SHOWED", true)
  }

  override fun onStop() {
    super.onStop()
    // Finishing on stop closes the greeting whenever it is covered or the app goes to the
    // background, so it does not stay on the back stack.
    finish()
  }

  companion object {
    /**
     * Starting Happy Birthday Activity.
     */
    fun starter(ctx: Context) {
      // No extras are passed; everything shown is read from PluginCache in onCreate.
      val intent = Intent(ctx, HappyBirthdayActivity::class.java)
      ctx.startActivity(intent)
    }
  }
}
