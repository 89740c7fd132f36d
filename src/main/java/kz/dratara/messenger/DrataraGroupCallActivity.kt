/*
 * Shows a full-screen prompt for the group call named by the intent's nativeCallId, but only while
 * DrataraGroupCalls.current reports that same call; otherwise the activity finishes. The prompt
 * offers answer or open plus decline or end, all routed through DrataraGroupCalls.action.
 * Answering first dismisses a locked keyguard, then opens MainActivity if the action succeeds. A
 * repeating main-thread poll closes the screen once the call stops being current, and onNewIntent
 * and onDestroy cancel it.
 */
package kz.dratara.messenger

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class DrataraGroupCallActivity: Activity(){
 private val handler=Handler(Looper.getMainLooper())
 /**
  * From Android 8.1 these window settings let the prompt appear over the lock screen and wake the
  * display.
  */
 override fun onCreate(state:Bundle?){super.onCreate(state);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){setShowWhenLocked(true);setTurnScreenOn(true)};show()}
 /**
  * Replace the stored intent so show() reads the new call id rather than the launch one, and stop
  * the earlier call's poll so that only the new call's one runs.
  */
 override fun onNewIntent(value:Intent){super.onNewIntent(value);intent=value;handler.removeCallbacksAndMessages(null);show()}
 private fun show(){
  val id=intent.getStringExtra("nativeCallId")?:run{finish();return}
  val context=this
  // A stale intent for a call that is no longer the stored one closes the screen instead of
  // showing it.
  val payload=DrataraGroupCalls.current(context)?.takeIf{it.optString("nativeCallId")==id}?:run{finish();return}
  // An "answer" intent skips building the prompt and the poll, and answers straight away.
  if(intent.action=="answer"){answer(id);return}
  val root=LinearLayout(context).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;setPadding(32,64,32,64);setBackgroundColor(Color.rgb(10,28,29))}
  root.addView(TextView(context).apply{text=payload.optString("chatName","Dratara");textSize=26f;setTextColor(Color.WHITE);gravity=Gravity.CENTER})
  root.addView(TextView(context).apply{text="Групповой звонок";textSize=18f;setTextColor(Color.WHITE)})
  val joined=payload.optBoolean("joined")
  // Once joined, the first button reopens the app instead of answering again.
  root.addView(Button(context).apply{text=if(joined)"Открыть Dratara" else "Ответить";setOnClickListener{if(joined)open() else answer(id)}})
  root.addView(Button(context).apply{text=if(joined)"Завершить" else "Отклонить";setOnClickListener{DrataraGroupCalls.action(context,"end",id);finish()}})
  setContentView(root)
  // Poll every 500 ms and close once this call is no longer the current one
  handler.postDelayed(object:Runnable{override fun run(){val current=DrataraGroupCalls.current(this@DrataraGroupCallActivity)?.optString("nativeCallId");if(current!=id){finish();return};handler.postDelayed(this,500)}},500)
 }
 private fun answer(id:String){
  val keyguard=getSystemService(KEYGUARD_SERVICE)as KeyguardManager
  // On Android 8.0+ with the keyguard locked, the answer is committed only after the dismissal
  // succeeds, so a cancelled or failed unlock commits nothing and leaves the prompt shown.
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&keyguard.isKeyguardLocked)keyguard.requestDismissKeyguard(this,object:KeyguardManager.KeyguardDismissCallback(){override fun onDismissSucceeded(){commitAnswer(id)}})else commitAnswer(id)
 }
 /**
  * A rejected answer closes the prompt without opening the app.
  */
 private fun commitAnswer(id:String){if(DrataraGroupCalls.action(this,"answer",id))open()else finish()}
 /**
  * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front rather than stacking a
  * new one.
  */
 private fun open(){startActivity(Intent(this,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP));finish()}
 override fun onDestroy(){handler.removeCallbacksAndMessages(null);super.onDestroy()}
}
