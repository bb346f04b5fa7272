/*
 * Runs the launch screen. It animates the logo in and waits two seconds. When there is no activity
 * or no network, it goes straight to the home screen; otherwise it shows a loading footer while
 * the player's sign-in state is checked. MainActivity drives sign-in and reports back through the
 * profile callback registered here. Each report either opens home or swaps the loading footer for
 * Facebook and guest login buttons, which are gated by a terms checkbox. Navigation is held in
 * pendingHome whenever the fragment cannot commit, and onStart replays it; while loading, a
 * background task rotates the tip text.
 */
package com.jaldarix.ludo.screen;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.notification.AlarmTask;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MarkerInterface;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.facebook.AccessToken;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class SplashFragment extends Fragment
{

    private View logoView;
    private LinearLayout footer;
    private Button fbLoginButton;
    private TextView fbConsentText;
    private Button anonymousLoginButton;
    private TextView tipText;
    private View tncParent;
    private TextView tncLink;
    private ProgressBar loadingBar;
    private CheckBox tncCheckbox;
    private LinearLayout cmpInfoParent;
    /**
     * loading marks the footer's loading mode and keeps the tip task running. awaitingFacebook is
     * set by the guest button path and makes onNoProfile open home. timedOut is set once the
     * two-second delay has passed or the fragment was restored.
     */
    private boolean loading,
            awaitingFacebook,
            timedOut;
    private int progress;
    /**
     * Set when home could not be opened at the moment it was wanted; onStart clears it and tries
     * again.
     */
    boolean pendingHome;
    /**
     * True from view creation, onStart and onResume until onSaveInstanceState. openHome only
     * commits while it is true, because a fragment commit after state is saved raises
     * IllegalStateException.
     */
    private boolean resumed;
    /**
     * The login choice dialog currently held, kept so that a repeat call can dismiss it first.
     */
    private AlertDialog dialog;
    /**
     * Registered with MainActivity before each sign-in or link attempt. Both outcomes re-read the
     * auth state and decide between opening home and showing the login buttons.
     */
    private ProfileCallback loginListener = new ProfileCallback()
    {
        @Override
        public void onProfileLoaded(PlayerProfile userProfile)
        {
            progress = 100;
            // When the fragment is detached, the result is parked in pendingHome whatever the
            // login state, so the next onStart opens home.
            if (SplashFragment.this.getContext() != null)
            {
                ((MainActivity)getActivity()).dismissProgressDialog();
                // State 5 opens home; any other state brings up the login buttons.
                int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
                if (loginState == 5)
                {
                    openHome();
                }
                else
                {
                    showLoginButtons(loginState);
                }
            }
            else
            {
                pendingHome = true;
            }
        }

        @Override
        public void onNoProfile()
        {
            progress = 100;
            if (SplashFragment.this.getContext() != null && getActivity() != null)
            {
                ((MainActivity)getActivity()).dismissProgressDialog();
                int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
                if (loginState == 5)
                {
                    openHome();
                }
                else if (awaitingFacebook)
                {
                    awaitingFacebook = false;
                    openHome();
                }
                else
                {
                    showLoginButtons(loginState);
                }
            }
            else
            {
                pendingHome = true;
            }
        }
    };

    /**
     * Empty marker handed to MainActivity as the invite listener before each connection or login
     * step.
     */
    private MarkerInterface sessionCallback = new MarkerInterface()
    {
    };
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only views that are currently VISIBLE act, so a button already switched to GONE or
            // INVISIBLE ignores the click.
            if (v.getVisibility() == View.VISIBLE)
            {
                handleClick(v);
            }
        }
    };
    private SplashCallback splashCallback = new SplashCallback()
    {
        @Override
        public void onComplete()
        {
            // Remote config is in: a player who is not signed in yet gets the splash's sign-in, then
            // the splash hands back to the screen under it.
            if (getActivity() != null && isAdded())
            {
                // States 5 and 4 need no sign-in here. For any other state a login is started, and
                // then the "splashScreen" entry and everything above it are popped.
                int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
                if (loginState != 5 && loginState != 4) startLogin();
                getActivity().getSupportFragmentManager().popBackStack("splashScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    };

    /**
     * The splash callback is registered here, so it is in place before any of the delayed steps in
     * onViewCreated run.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        ((MainActivity)getActivity()).setSplashCallback(splashCallback);
        return layoutInflater.inflate(R.layout.activity_splash, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Counted as resumed from view creation, so a proceed call right after a restore can open
        // home.
        resumed = true;
        logoView = view.findViewById(R.id.logo_splash);
        logoView.setVisibility(View.INVISIBLE);
        loadingBar = (ProgressBar)view.findViewById(R.id.loading_splash);
        if (getContext() != null)
        {
            loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.newYellowBlock), PorterDuff.Mode.SRC_IN);
        }
        footer = (LinearLayout)view.findViewById(R.id.footer_splash);
        cmpInfoParent = (LinearLayout)view.findViewById(R.id.cmpInfo_parent);
        fbLoginButton = (Button)view.findViewById(R.id.fbLogIn_splashScreen);
        fbConsentText = (TextView)view.findViewById(R.id.fbConsent);
        anonymousLoginButton = (Button)view.findViewById(R.id.anonymousLogIn_splashScreen);
        tncCheckbox = (CheckBox)view.findViewById(R.id.tNcCheckbox);
        tncLink = (TextView)view.findViewById(R.id.tNcLink);
        tncLink.setPaintFlags(tncLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tncParent = view.findViewById(R.id.tncParent_splash);
        tipText = (TextView)view.findViewById(R.id.tip_splashScreen);
        tncLink.setOnClickListener(clickListener);
        fbLoginButton.setOnClickListener(clickListener);
        anonymousLoginButton.setOnClickListener(clickListener);
        // On a fresh start, the alarm task runs once, the logo appears after 200 ms and proceed
        // runs after 2000 ms. After a restore, both delays are skipped and proceed runs at once.
        if (savedInstanceState == null)
        {
            new AlarmTask().execute("");
            final Animation enterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_enter);
            new Handler().postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    timedOut = true;
                    // The delayed call can fire after the fragment is detached, and proceed is
                    // skipped in that case.
                    if (SplashFragment.this.getContext() != null)
                    {
                        proceed();
                    }
                }
            }, 2000);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    logoView.startAnimation(enterAnimation);
                    logoView.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
        else
        {
            timedOut = true;
            logoView.setVisibility(View.VISIBLE);
            proceed();
        }
        SoundManager.getInstance().initialize();
    }

    private void proceed()
    {
        // Without an activity or a network connection, home opens directly. Otherwise the loading
        // footer appears first, and sync starts only if Play Services are available. If they are
        // not, the loading footer stays up and nothing further is started here.
        if (getActivity() != null && LudoUtils.isNetworkConnected(getContext()))
        {
            boolean playServicesInstalled = LudoUtils.checkPlayServices(getActivity());
            showLoading();
            if (playServicesInstalled)
            {
                connectAndSync();
            }
        }
        else
        {
            openHome();
        }
    }

    private void showLoading()
    {
        // The guard keeps a second call from starting another TipRotationTask or repeating the
        // footer setup.
        if (!loading)
        {
            expandFooter();
            fbLoginButton.setVisibility(View.GONE);
            fbConsentText.setVisibility(View.GONE);
            fbLoginButton.clearAnimation();
            anonymousLoginButton.setVisibility(View.GONE);
            tncCheckbox.setVisibility(View.GONE);
            tncParent.setVisibility(View.GONE);
            tncLink.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            loading = true;
            new TipRotationTask(this).execute();
            cmpInfoParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * loginState is not read here. Clearing loading ends the TipRotationTask loop after its
     * current wait. The terms checkbox, link and container show only until acceptance has been
     * stored.
     */
    private void showLoginButtons(int loginState)
    {
        expandFooter();
        fbLoginButton.setVisibility(View.VISIBLE);
        fbConsentText.setVisibility(View.VISIBLE);
        Animation buttonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis);
        fbLoginButton.startAnimation(buttonAnimation);
        anonymousLoginButton.setVisibility(View.VISIBLE);
        if (AppPreferences.getInstance().isTermsAndConditions())
        {
            tncCheckbox.setVisibility(View.GONE);
            tncLink.setVisibility(View.GONE);
            tncParent.setVisibility(View.GONE);
        }
        else
        {
            tncCheckbox.setVisibility(View.VISIBLE);
            tncLink.setVisibility(View.VISIBLE);
            tncParent.setVisibility(View.VISIBLE);
        }
        cmpInfoParent.setVisibility(View.GONE);
        loading = false;
        loadingBar.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
    }

    private void expandFooter()
    {
        // Animates only on the first reveal: the footer goes from GONE to VISIBLE, and its height
        // grows from 0 to the bannerWidth_3pGameOver dimension over 200 ms, with one layout update
        // per animation frame. Later calls find the footer visible and leave it alone.
        if (footer.getVisibility() == View.GONE)
        {
            footer.setVisibility(View.VISIBLE);
            final ValueAnimator anim = ValueAnimator.ofInt(0, getResources().getDimensionPixelSize(R.dimen.bannerWidth_3pGameOver));
            anim.setDuration(200);
            anim.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animator)
                {
                    int val = (Integer)animator.getAnimatedValue();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)footer.getLayoutParams();
                    layoutParams.height = val;
                    footer.setLayoutParams(layoutParams);
                }
            });
            anim.start();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Marks that commits are no longer allowed, so openHome defers through pendingHome until
        // the next onStart.
        resumed = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        resumed = true;
        // Replays a home navigation that was wanted while the fragment was detached or after state
        // was saved.
        if (pendingHome)
        {
            pendingHome = false;
            openHome();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    private void connectAndSync()
    {
        if (getActivity() != null)
        {
            ((MainActivity)getActivity()).setInviteListener(sessionCallback);
        }
        int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
        // States 5 and 4 skip sign-in: pending "custom_tkn" requests are cancelled and server time
        // sync starts against the activity's database. Then state 4 shows the login buttons and
        // state 5 opens home. Any other state starts a sign-in, and its result arrives through
        // loginListener.
        if (loginState == 5 || loginState == 4)
        {
            ApiClient.cancelRequests("custom_tkn");
            ServerTimeSync.getInstance().startServerTimeSync(((MainActivity)getActivity()).getDatabase().getDatabase());
            if (loginState == 4)
            {
                showLoginButtons(loginState);
            }
            else
            {
                openHome();
            }
        }
        else
        {
            startLogin();
        }
    }

    private void startLogin()
    {
        // The listener is registered before any call, so the sign-in result has a receiver. States
        // 3 and 6 link the current user, state 7 signs in with the current Facebook access token,
        // and the rest request a fresh sign-in.
        if (getActivity() != null)
        {
            ((MainActivity)getActivity()).setLoginCallback(loginListener);
            int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
            if (loginState == 3 || loginState == 6)
            {
                ((MainActivity)getActivity()).linkCurrentUser();
            }
            else if (loginState == 7)
            {
                ((MainActivity)getActivity()).signInWithFacebookToken(AccessToken.getCurrentAccessToken());
            }
            else
            {
                ((MainActivity)getActivity()).requestSignIn();
            }
        }
    }

    private void openHome()
    {
        // Needs a live, added and resumed fragment; otherwise the request is kept in pendingHome.
        // The home entry goes on the back stack under the tag "home".
        if (getContext() != null && getActivity() != null && isAdded() && resumed)
        {
            FragmentNavigator.getInstance().showScreen(getActivity(), 1, true, "home", null);
        }
        else
        {
            pendingHome = true;
        }
    }

    private void handleClick(View view)
    {
        if (getContext() != null)
        {
            switch (view.getId())
            {
                case R.id.fbLogIn_splashScreen:
                    // Either login needs the checkbox ticked or an acceptance already stored. Once
                    // accepted, the acceptance is stored, so later calls to showLoginButtons hide
                    // the checkbox.
                    if (tncCheckbox.isChecked() || AppPreferences.getInstance().isTermsAndConditions())
                    {
                        AppPreferences.getInstance().setTermsAndConditions(true);
                        startFacebookLogin();
                    }
                    else
                    {
                        ToastManager.getInstance().showMessage(getString(R.string.tNcNonAgreementMsg), false);
                    }
                    break;
                case R.id.anonymousLogIn_splashScreen:
                    if (tncCheckbox.isChecked() || AppPreferences.getInstance().isTermsAndConditions())
                    {
                        AppPreferences.getInstance().setTermsAndConditions(true);
                        int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
                        ((MainActivity)getActivity()).setInviteListener(sessionCallback);
                        // States 6 and 1, or no current user, request a sign-in behind a progress
                        // dialog, with awaitingFacebook set so that a no-profile result still
                        // opens home. Any other state gets the dialog that offers Facebook or
                        // guest play.
                        if (loginState == 6 || loginState == 1 || ((MainActivity)getActivity()).getCurrentUser() == null)
                        {
                            awaitingFacebook = true;
                            ((MainActivity)getActivity()).showProgressDialog("Connecting", false);
                            ((MainActivity)getActivity()).setLoginCallback(loginListener);
                            ((MainActivity)getActivity()).requestSignIn();
                        }
                        else
                        {
                            showLoginDialog();
                        }
                    }
                    else
                    {
                        ToastManager.getInstance().showMessage(getString(R.string.tNcNonAgreementMsg), false);
                    }
                    break;
                case R.id.tNcLink:
                    if (getActivity() != null)
                    {
                        ((MainActivity)getActivity()).showTerms();
                    }
                    break;
            }
        }
    }

    public void showLoginDialog()
    {
        try
        {
            if (getContext() != null && getActivity() != null)
            {
                String loginMsg = getString(R.string.logInMsg);
                // Every "*" becomes a blank line plus a bullet, then the first break pair is
                // shortened to one. For example, "Hi*A*B" becomes
                // "Hi<br>&#8226;A<br><br>&#8226;B".
                loginMsg = loginMsg.replace("*", "<br><br>&#8226;");
                loginMsg = loginMsg.replaceFirst("<br><br>", "<br>");
                // Any earlier dialog is dismissed and dropped so that only one is on screen.
                if (dialog != null)
                {
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
                dialog = new AlertDialog.Builder(getActivity(), R.style.SlidingAlertDialog)
                        .setMessage(Html.fromHtml(loginMsg)).setTitle(R.string.logInWithFacebook).setPositiveButton(getString(R.string.logInWithFacebook).toUpperCase(), new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (getContext() != null)
                                {
                                    startFacebookLogin();
                                }
                            }
                        }).setNegativeButton(getString(R.string.logInAasGuest).toUpperCase(), new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Choosing guest goes home without any further sign-in step.
                                if (getContext() != null)
                                {
                                    openHome();
                                }
                            }
                        }).create();
                // Button colours are set on show because the dialog's buttons only exist once it
                // has been shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface arg0)
                    {
                        dialog.getButton(android.app.Dialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f2752f"));
                        dialog.getButton(android.app.Dialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1c90fd"));
                    }
                });
                dialog.show();
            }
        }
        catch (Exception e)
        {
            // Any failure while building or showing the dialog is only logged, and the splash
            // stays as it is.
            e.printStackTrace();
        }
    }

    private void startFacebookLogin()
    {
        int loginState = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
        // States 4, 7, 6 and 1 run the Facebook login with the public_profile and user_friends
        // permissions. Other states register the same callbacks, and only state 3 goes on to link
        // the current user behind a progress dialog. Any remaining state starts nothing further
        // here.
        if (loginState == 4 || loginState == 7 || loginState == 6 || loginState == 1)
        {
            ((MainActivity)getActivity()).setInviteListener(sessionCallback);

            ((MainActivity)getActivity()).setLoginCallback(loginListener);
            ((MainActivity)getActivity()).loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        }
        else
        {
            ((MainActivity)getActivity()).setInviteListener(sessionCallback);
            ((MainActivity)getActivity()).setLoginCallback(loginListener);
            if (loginState == 3)
            {
                ((MainActivity)getActivity()).showProgressDialog("Connecting", false);
                ((MainActivity)getActivity()).linkCurrentUser();
            }
        }
    }

    public void onSplashDismissed()
    {
    }

    public interface SplashCallback
    {
        public void onComplete();
    }

    /**
     * Read by TipRotationTask on its background thread to decide whether to keep rotating.
     */
    public boolean isLoading()
    {
        return loading;
    }

    private String getTip(int index)
    {
        if (getActivity() != null)
        {
            // Maps the rotation index to a tip. Indexes 1 to 3 give tip1 to tip3, and every other
            // index, including 0, gives tip4, so the cycle shows tip4, tip1, tip2, tip3.
            switch (index)
            {
                case 1:
                    return getString(R.string.tip1);
                case 2:
                    return getString(R.string.tip2);
                case 3:
                    return getString(R.string.tip3);
                default:
                    return getString(R.string.tip4);
            }
        }
        // Reached when the fragment has no activity, so the tip view is cleared instead.
        return "";
    }

    // Cycles through the four tips every six seconds while the splash is loading
    static class TipRotationTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Each use re-reads this reference and checks the fragment's context before touching it.
         */
        private final WeakReference<SplashFragment> fragmentRef;

        TipRotationTask(SplashFragment target)
        {
            fragmentRef = new WeakReference<>(target);
        }

        @Override
        protected Void doInBackground(Void... o)
        {
            SplashFragment fragment = fragmentRef.get();
            int index = 0;
            // The loop ends once the fragment is gone, detached or out of loading mode. The check
            // runs after each wait, so rotation can continue for up to six seconds after loading
            // ends.
            while (fragment != null && fragment.getContext() != null && fragment.isLoading())
            {
                publishProgress(index);
                try
                {
                    synchronized (this)
                    {
                        // A timed wait on the task itself serves as the pause. An interrupt is
                        // only logged, and the loop moves on to the next tip.
                        this.wait(6000);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                index++;
                // The index runs 0, 1, 2, 3 and then wraps back to 0.
                if (index == 4)
                {
                    index = 0;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params)
        {
            // Runs on the main thread, which is why the tip view is set here rather than in
            // doInBackground.
            SplashFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getContext() != null && fragment.tipText != null)
            {
                if (params != null && params.length > 0)
                {
                    fragment.tipText.setText(fragment.getTip(params[0]));
                }
                else
                {
                    fragment.tipText.setText("");
                }
            }
        }
    }
}
