/*
 * Runs the passenger home screen: a sliding side menu whose selection swaps one content fragment
 * in R.id.content_frame, with mContent recording that fragment so broadcasts, activity results and
 * dialog answers reach whichever booking screen is showing. Booking progress arrives as broadcasts
 * carrying booking JSON on one action, heard by two receivers. One is registered from onCreate to
 * onDestroy and retitles menu item 0, disconnecting the socket when no trip is active. The other
 * is registered only between onResume and onPause and raises trip dialogs, using static
 * ApplicationController flags so each alert fires once. Credit balance is fetched at start and
 * after trip outcomes, stored in preferences and shown in menu item 4's title for passengers. Menu
 * indexes map to different screens for operator and business owner roles, and an empty session key
 * blocks navigation with a session-expired dialog that leads back to login.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.ChangePickupDestinationConfirmDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.fragment.NotificationFragment;
import com.talleren.fragment.SettingsFragment;
import com.talleren.fragment.driver.CurrentJobsFragment;
import com.talleren.fragment.driver.UpcomingJobsFragment;
import com.talleren.fragment.passenger.AirportPickUpFragment;
import com.talleren.fragment.passenger.BookACarFragment;
import com.talleren.fragment.passenger.BookingHistoryListFragment;
import com.talleren.fragment.passenger.BookingOptionsFragment;
import com.talleren.fragment.passenger.CreditFragment;
import com.talleren.fragment.passenger.FavouriteLocationsFragment;
import com.talleren.fragment.passenger.MyAdvanceBookingListFragment;
import com.talleren.fragment.passenger.PassengerMenuListFragment;
import com.talleren.fragment.passenger.ReferFriendsFragment;
import com.talleren.fragment.passenger.RentalFragment;
import com.talleren.fragment.passenger.TransactionHistoryFragment;
import com.talleren.gcm.RegisterDeviceToAppServer;
import com.talleren.lib.SlidingMenu;
import com.talleren.listeners.MenuSelectedListener;
import com.talleren.location.LocationTracker;
import com.talleren.model.AddLocationModel;
import com.talleren.model.ChangePickupDestinationResponseModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.PassengerLocationService;
import com.talleren.operator.OperatorBookingHistoryFragment;
import com.talleren.socket.SocketHelper;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;

import java.util.ArrayList;

/**
 * appPreferenceManager, responseParser, initUI, setStatusBar and clearActivityStack are used here
 * but declared in a supertype; implementing AppConstants lets request codes such as
 * LOW_CREDIT_UPDATE be used unqualified.
 */
public class PassengerMenuActivity extends SlidingFragmentActivity implements
        MenuSelectedListener, AppConstants
{
    /**
     * Set to this activity in onCreate and used as the Context by the inner receivers, delegates
     * and dialogs.
     */
    private Activity                                   activity;
    private PassengerMenuListFragment                  passengerMenuListFragment;
    /**
     * Last index passed to onMenuSelected; it is still 0 when handed to the
     * PassengerMenuListFragment constructor in onCreate, because no selection has happened by
     * then.
     */
    private int                                        selectedItem;
    /**
     * Fragment last placed in R.id.content_frame by this class; every forwarding branch tests it
     * with instanceof, so any new replace of content_frame must also update it or calls will go to
     * the old screen.
     */
    private Fragment                                   mContent;
    private ApiCallAsyncTask                           apiCallAsyncTask, carFareApiCallAsyncTask;
    public boolean                                     notificationIntent;
    /**
     * Lives from onCreate to onDestroy and listens on the same action as
     * passengerCurrentBookingStatusBroadcastReceiver, so while resumed one broadcast reaches both
     * receivers.
     */
    private PassengerCurrentBookingBroadcastReceiver   passengerCurrentBookingBroadcastReceiver;
    private IntentFilter                               passengerCurrentBookingIntentFilter;
    /**
     * A new instance is created on every onResume and unregistered on onPause, so trip alerts are
     * raised only while this activity is in the foreground.
     */
    private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
    private IntentFilter                               passengerCurrentBookingStatusIntentFilter;
    private CreditUpdateBroadcastReceiver              creditUpdateBroadcastReceiver;
    /**
     * creditUpdateIntentFilter matches EvoucherCreditUpdate and is paired with
     * updateCreditBroadcastReceiver, while CreditUpdateIntentFilter matches CreditUpdateBrodcast
     * and is paired with creditUpdateBroadcastReceiver; the similar names are crossed over.
     */
    private IntentFilter                               creditUpdateIntentFilter;
    private IntentFilter                               CreditUpdateIntentFilter;
    /**
     * Parsed in onCreate from the stored user JSON and may be null; then the role comes from
     * preferences and the first name in driver-cancel messages is empty.
     */
    private UserModel                                  userModel;
    /**
     * Static, so its value is shared beyond this instance; this activity only ever sets it to
     * false, from the lifetime booking receiver.
     */
    public static boolean                                     isToStartTimerForDriverLocation;
    private PassengerDialogDelegate                    passengerDialogDelegate;
    private CommonMessageDialog                        commonMessageDialog;
    /**
     * Action tags passed to the dialogs and matched case-insensitively in PassengerDialogDelegate
     * and DialogDelegate to decide what a confirmed dialog does.
     */
    private String                                     DRIVER_CANCEL     = "DRIVER_CANCEL";
    private String                                     INVOICE_GENERATED = "INVOICE_GENERATED";
    private String                                     TRIP_STARTED = "TRIP_STARTED";
    private String                                     EXIT_MESSAGE = "EXIT_MESSAGE";
    /**
     * One-shot guard for the airport redirect at the end of the status receiver; once used it
     * stays false for the life of this instance.
     */
    private boolean                                    isFirst           = true;
    /**
     * Shared by the trip-cancel receiver and the reason-1 branch of the status receiver so the
     * no-driver-found message appears once; an on the way status sets it back to false.
     */
    private boolean                                    isTripCannotCompletePopupSeen = false;
    /**
     * Latest booking JSON from either booking receiver; public, so it can be read from outside
     * this class.
     */
    public String                                      currentBookingJson;
    /**
     * Compared case-insensitively with operator and business owner to pick the menu mapping and
     * post-result screens; it must be non-null after onCreate, since equalsIgnoreCase is called on
     * it.
     */
    private String                                     userRole;
    private TripCancelByDriverBroadcastReceiver        tripCancelByDriverBroadcastReceiver;
    private IntentFilter                               tripCancelByDriverIntentFilter;
    
    /**
     * Registered in onResume and released in onPause, like the trip-cancel receiver above.
     */
    private ChangePickupDestinationBroadcastReceiver   changePickupDestinationBroadcastReceiver;
    private IntentFilter                               changePickupDestinationIntentFilter;
    private UpdateCreditBroadcastReceiver              updateCreditBroadcastReceiver;
    
    /**
     * Copied from every status broadcast that has a non-null status, and sent to RateTripActivity
     * when the invoice dialog is confirmed.
     */
    private boolean isRental;
    private boolean isAirport;

    /**
     * On create of main activity starts the child fragments.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RegisterDeviceToAppServer registerDeviceToAppServer = new RegisterDeviceToAppServer(
                        getApplicationContext());
        registerDeviceToAppServer.startRegisteringDevice();
        activity = this;
        // LocationTracker is started here and stopped in onDestroy, so it runs for this activity's
        // lifetime.
        Intent intent = new Intent(getApplicationContext(), LocationTracker.class);
        startService(intent);
        // Added before any fragment transaction so that every later back-stack change, including
        // the pop in onMenuSelected, re-runs onResume of the fragment in content_frame.
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        setContentView(R.layout.activity_menu);
        // Content is laid out as if the navigation bar were hidden, so it can extend beneath it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        
        // Created before anything can build a CommonMessageDialog, since back presses and status
        // broadcasts pass it as the answer handler.
        passengerDialogDelegate = new PassengerDialogDelegate();

        // A content layout without menu_frame means one pane: the menu layout goes behind the
        // content and is opened by sliding with touch mode 0. If the layout already contains
        // menu_frame the menu is always on screen, so an empty view goes behind, sliding is off
        // and touch mode is 2.
        if(findViewById(R.id.menu_frame) == null)
        {
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(0);
        }
        else
        {
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(2);
        }

        // set the Above View
        if(savedInstanceState != null)
        {
            // onSaveInstanceState in this class writes nothing, so this key is not stored by this
            // class.
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        // A fresh start, or a restore with no saved fragment, opens BookingOptionsFragment as the
        // first screen.
        if(mContent == null)
        {
            mContent = new BookingOptionsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent)
                            .commit();
        }
        // set the Behind View
        passengerMenuListFragment = new PassengerMenuListFragment(this, selectedItem);
        getSupportFragmentManager().beginTransaction()
                        .replace(R.id.menu_frame, passengerMenuListFragment).commit();
        // customize the behind View
        setSlidingMenu();
        // Car types are fetched silently at start; CarFareApiCallResult caches them in
        // preferences.
        callCarFareApiTask();

        // Extras from a notification or another screen pick the first screen; only the first
        // matching flag is acted on. Each step is posted after a delay because the commit() calls
        // above run asynchronously, so the menu fragment may not be attached yet.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            boolean isMyBookingHistoryNotification = bundle.getBoolean("MY_BOOKING_HISTORY");
            if(isMyBookingHistoryNotification)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        passengerMenuListFragment.setMenuItem(1);
                    }
                }, 500);
            }
            else if(bundle.getBoolean("IS_TO_NOTIFICATION", false))
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        passengerMenuListFragment.setMenuItem(7);
                    }
                }, 500);
            }
            else if(bundle.getBoolean("IS_LES_BON_PLAN_UPCOMING_BOOKING", false))
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        passengerMenuListFragment.setMenuItem(2);
                    }
                }, 500);
            }
            else if(bundle.getBoolean("com.talleren.driver.CreditUpdateBrodcast", false))
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        passengerMenuListFragment.setMenuItem(5);
                    }
                }, 500);
            }
            else if(bundle.getBoolean("REQUEST_IN_PROGRESS", false))
            {
                // A booking was just requested from another screen: its booking screen shows the
                // request once the booking options have opened it, as for a request open at login.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendPassengerRequestInProgressBroadcast();
                    }
                }, 500);
            }
            else if(bundle.getBoolean("CHANGE_PICKUP_DESTINATION",false))
            {
                // Waits 1500 ms, longer than the other extras, before fetching the pickup or
                // destination change for the stored tour id.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getChangePickupDestinationDetailsApiTask();
                    }
                }, 1500);
            }
        }

        super.initUI();
        Intent intentLocationUpdate = new Intent(activity, PassengerLocationService.class);
        startService(intentLocationUpdate);
        // Must run before registerCreditBroadcast at the end of onCreate, because it creates
        // creditUpdateBroadcastReceiver, which that later call registers.
        registerBroadCastReceivers();
        Gson gson = new Gson();
        // Gson returns null when the stored user data is null or empty, so userModel can be null
        // here.
        userModel = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
        String status = "";
        if (userModel != null)
        {
            status = userModel.getStatus();
        }
        // The role falls back to the stored preference when no user model was saved; for example a
        // null userModel with a stored role of operator gives operator.
        userRole = userModel != null ? userModel.getUserRole() : appPreferenceManager.getUserRole();
        if(userModel != null)
        {
            if(userModel.getStatus() != null)
            {
                if(!status.equals(""))
                {
                    // When the stored status equals inprogress in any case and the role is neither
                    // operator nor business owner, the request-process broadcast is sent 500 ms
                    // later, the same path the REQUEST_IN_PROGRESS extra uses.
                    if(status.equalsIgnoreCase("inprogress"))
                    {
                        if(!userRole.equalsIgnoreCase("operator") &&!userRole.equalsIgnoreCase("business owner"))
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sendPassengerRequestInProgressBroadcast();
                                }
                            }, 500);
                        }

                    }
                }
            }


        }
        setStatusBar();
        super.initUI();
        // Credit balance is refreshed on every start; the reply rewrites menu item 4's title.
        creditApiCall();
        // Registers the CreditUpdateBrodcast receiver; unregisterCreditBroadcast in onDestroy
        // releases it.
        registerCreditBroadcast();
    }

    /**
     * Sends a global broadcast with the RequestProcessBroadcastReceiver action and no extras;
     * handling belongs to whichever receiver is registered for that action.
     */
    private void sendPassengerRequestInProgressBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        sendBroadcast(intent);
    }

    /**
     * Registers two lifetime receivers on the application context, which
     * unregisterBroadcastReceivers releases in onDestroy; it also constructs
     * creditUpdateBroadcastReceiver without registering it.
     */
    private void registerBroadCastReceivers()
    {
        passengerCurrentBookingBroadcastReceiver = new PassengerCurrentBookingBroadcastReceiver();
        passengerCurrentBookingIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
        getApplicationContext().registerReceiver(passengerCurrentBookingBroadcastReceiver,
                        passengerCurrentBookingIntentFilter);
        creditUpdateBroadcastReceiver = new CreditUpdateBroadcastReceiver();
        updateCreditBroadcastReceiver = new UpdateCreditBroadcastReceiver();
        creditUpdateIntentFilter = new IntentFilter("com.talleren.driver.EvoucherCreditUpdate");
        // The EvoucherCreditUpdate action only re-renders the credit title from the stored
        // balance; it does not fetch from the server.
        getApplicationContext().registerReceiver(updateCreditBroadcastReceiver, creditUpdateIntentFilter);
    }
    
    private void registerCreditBroadcast()
    {
        CreditUpdateIntentFilter = new IntentFilter("com.talleren.driver.CreditUpdateBrodcast");
        getApplicationContext().registerReceiver(creditUpdateBroadcastReceiver,
                CreditUpdateIntentFilter);
    }
    
    /**
     * Unregisters on the application context, the same context used for registration;
     * unregisterReceiver throws IllegalArgumentException for a receiver not registered there.
     */
    private void unregisterCreditBroadcast()
    {
        getApplicationContext().unregisterReceiver(creditUpdateBroadcastReceiver);
    }

    private void unregisterBroadcastReceivers()
    {
        getApplicationContext().unregisterReceiver(passengerCurrentBookingBroadcastReceiver);
        getApplicationContext().unregisterReceiver(updateCreditBroadcastReceiver);
    }

    /**
     * Called from every onResume; the previous instance was unregistered in onPause, so one
     * instance is registered while resumed.
     */
    private void registerBroadcastreceiversTripStatus()
    {
        passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();
        passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
        getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver,
                        passengerCurrentBookingStatusIntentFilter);
    }

    private void unregisterBroadcastReceiversTripStatus()
    {
        getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
    }

    /**
     * Only the most recently created CommonMessageDialog is held, so a dialog whose reference was
     * overwritten in the field cannot be dismissed here.
     */
    private void dismissEarlierDialog()
    {
        if(commonMessageDialog != null)
        {
            if(commonMessageDialog.isShowing())
            {
                commonMessageDialog.dismiss();
            }
        }
    }

    /**
     * Lets other screens return to booking options (item 0); it does not call setMenuItem.
     */
    public void setBookingScreen()
    {
        onMenuSelected(0);
    }

    /**
     * Asks the booking or rental screen to fetch the driver location again after a cancellation;
     * any other screen is left alone.
     */
    public void notifyTripCancellation()
    {
        if(mContent instanceof BookACarFragment)
        {
            ((BookACarFragment)mContent).callDriverLocationApi();
        }
        else if(mContent instanceof RentalFragment)
        {
            ((RentalFragment) mContent).callDriverLocationApi();
        }
    }

    /**
     * Runs without a progress bar; the task is passed to its own execute as the single parameter.
     */
    public void callCarFareApiTask()
    {
        carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity,
                        new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarVisible(false);
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }
    
    /**
     * Offset, shadow and fade settings are applied whether or not sliding was enabled in onCreate.
     */
    private void setSlidingMenu()
    {
        // customize the SlidingMenu
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindScrollScale(0.7f);
        slidingMenu.setFadeDegree(0.5f);
        slidingMenu.setFadeEnabled(true);
    }

    /**
     * Fragment state is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * Whenever any left menu is selected, it is handled here.
     */
    @Override
    public void onMenuSelected(int i)
    {
        // Stored before the switch, so the index is kept even when the session check below stops
        // the change.
        selectedItem = i;
        Fragment fragment = null;
        // Synchronously pops the top back-stack entry, if any, before the replace; this also fires
        // the back-stack listener added in onCreate.
        getSupportFragmentManager().popBackStackImmediate();
        // Map fragments inside the outgoing booking, airport, rental or current-jobs screen are
        // removed before that screen is replaced.
        if(mContent instanceof BookACarFragment)
        {
            ((BookACarFragment) mContent).removeMapFragment();
        }
        else if(mContent instanceof CurrentJobsFragment)
        {
            ((CurrentJobsFragment) mContent).removeMapFragment();
        }
        if(mContent instanceof AirportPickUpFragment)
        {
            ((AirportPickUpFragment) mContent).removeMapFragment();
        }
        else if(mContent instanceof CurrentJobsFragment)
        {
            ((CurrentJobsFragment) mContent).removeMapFragment();
        }
        if(mContent instanceof RentalFragment)
        {
            ((RentalFragment) mContent).removeMapFragment();
        }
        else if(mContent instanceof CurrentJobsFragment)
        {
            ((CurrentJobsFragment) mContent).removeMapFragment();
        }
        // Passenger roles map 0 to 8 to booking options, booking history, advance bookings,
        // favourites, credit, transactions, referrals, notifications and settings; operators and
        // business owners map 0 to 5 to booking options, operator history, advance bookings,
        // favourites, notifications and settings. For example, index 5 opens
        // TransactionHistoryFragment for a passenger but SettingsFragment for an operator.
        if(!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
            switch(i)
            {
                case 0:
                {
                    fragment = new BookingOptionsFragment();
                    mContent = fragment;
                    break;
                }
                case 1:
                {
                    fragment = new BookingHistoryListFragment();
                    mContent = fragment;
                    break;
                }
                case 2:
                {
                    fragment = new MyAdvanceBookingListFragment();
                    mContent = fragment;
                    break;
                }
                case 3:
                {
                    fragment = new FavouriteLocationsFragment();
                    mContent = fragment;
                    break;
                }
                case 4:
                {
                    fragment = new CreditFragment();
                    mContent = fragment;
                    break;
                }
                case 5:
                {
                    fragment = new TransactionHistoryFragment();
                    mContent = fragment;
                    break;
                }
                case 6:
                {
                    fragment = new ReferFriendsFragment();
                    mContent = fragment;
                    break;
                }
                case 7:
                {
                    fragment = new NotificationFragment();
                    mContent = fragment;
                    break;
                }
                case 8:
                {
                    fragment = new SettingsFragment();
                    mContent = fragment;
                    break;
                }
            }
        } else
        {
            switch(i)
            {
                case 0:
                {
                    fragment = new BookingOptionsFragment();
                    mContent = fragment;
                    // Only the operator and business owner mapping refreshes credit when going
                    // back to booking options.
                    creditApiCall();
                    break;
                }
                case 1:
                {
                    fragment = new OperatorBookingHistoryFragment();
                    mContent = fragment;
                    break;
                }
                case 2:
                {
                    fragment = new MyAdvanceBookingListFragment();
                    mContent = fragment;
                    break;
                }


                case 3:
                    fragment = new FavouriteLocationsFragment();
                    mContent = fragment;
                    break;


                case 4:
                    fragment = new NotificationFragment();
                    mContent = fragment;
                    break;


                case 5:
                {
                    fragment = new SettingsFragment();
                    mContent = fragment;
                    break;
                }
            }
        }
        // An empty session key stops the switch and shows a non-cancelable session-expired dialog
        // whose invalid_session action leads to login through DialogDelegate.
        String sessionKey = appPreferenceManager.getSessionKey();
        if(sessionKey.equals(""))
        {
            showDialog(activity.getResources().getString(R.string.session_expired),
                            "invalid_session", false);
        }
        else
        {
            // The replacement is not added to the back stack, so back presses are handled only by
            // onBackPressed.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                            .commit();
            // The sliding menu is closed 50 ms later, after the transaction has been queued.
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    getSlidingMenu().showContent();
                }
            }, 50);
        }

    }

    /**
     * On every back-stack change, onResume of the fragment now in content_frame is called directly
     * so it can refresh; content_frame must hold a fragment whenever the back stack changes, since
     * currFrag is used without a null check.
     */
    private FragmentManager.OnBackStackChangedListener getListener()
    {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            public void onBackStackChanged()
            {
                FragmentManager manager = getSupportFragmentManager();

                if(manager != null)
                {
                    Logger.debug("Back stack changed.....");
                    Fragment currFrag = (Fragment)manager.findFragmentById(R.id.content_frame);
                    currFrag.onResume();
                }
            }
        };
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes the activity directly: it either shows the exit prompt, whose
        // EXIT_MESSAGE answer reaches clearActivityStack through PassengerDialogDelegate, or
        // returns to menu item 0.
        if(mContent != null)
        {
            if((mContent instanceof BookACarFragment)||(mContent instanceof RentalFragment)||(mContent instanceof AirportPickUpFragment))
            {
                // On a booking, rental or airport screen with a tour id stored, the exit prompt is
                // shown. With no tour id, the prompt appears only if the content is also a
                // BookingOptionsFragment, and otherwise back goes to item 0.
                if(!TextUtils.isEmpty(appPreferenceManager.getTourId()))
                {
                    commonMessageDialog = new CommonMessageDialog(
                            activity,
                            activity.getResources().getString(R.string.no),
                            activity.getResources().getString(R.string.yes),
                            activity.getResources().getString(R.string.exit_msg),
                            EXIT_MESSAGE,
                            passengerDialogDelegate);
                    commonMessageDialog.show();
                }
                else
                {
                    if(mContent instanceof BookingOptionsFragment)
                    {
                        commonMessageDialog = new CommonMessageDialog(
                                activity,
                                activity.getResources().getString(R.string.no),
                                activity.getResources().getString(R.string.yes),
                                activity.getResources().getString(R.string.exit_msg),
                                EXIT_MESSAGE,
                                passengerDialogDelegate);
                        commonMessageDialog.show();
                    }
                    else
                    {
                        onMenuSelected(0);
                        setMenuItem(0);
                    }
                }
            }
            else if(mContent instanceof BookingOptionsFragment)
            {
                // Booking options is the start screen, so back there offers to exit.
                commonMessageDialog = new CommonMessageDialog(
                        activity,
                        activity.getResources().getString(R.string.no),
                        activity.getResources().getString(R.string.yes),
                        activity.getResources().getString(R.string.exit_msg),
                        EXIT_MESSAGE,
                        passengerDialogDelegate);
                commonMessageDialog.show();
            }
            else
            {
                // Any other screen returns to booking options, and the menu selection is moved to
                // match.
                onMenuSelected(0);
                setMenuItem(0);
            }
        }
        else
        {
            // With no content fragment recorded, the exit prompt is shown.
            commonMessageDialog = new CommonMessageDialog(
                    activity,
                    activity.getResources().getString(R.string.no),
                    activity.getResources().getString(R.string.yes),
                    activity.getResources().getString(R.string.exit_msg),
                    EXIT_MESSAGE,
                    passengerDialogDelegate);
            commonMessageDialog.show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; any other result code leaves the current screen as
        // it is.
        if(resultCode == RESULT_OK)
        {
            switch(requestCode)
            {
                // Request code 4567 opens item 4 (credit for passengers, notifications for
                // operators) and sets the low-credit status flag.
                case 4567:
                    onMenuSelected(4);
                    setMenuItem(4);
                    appPreferenceManager.setLowCreditStatus(true);
                break;
                case LOW_CREDIT_UPDATE:
                    onMenuSelected(0);
                    setMenuItem(0);
                    break;
                // 4568 and INVOICE_FLOW_PROCESS both send passengers to booking options and
                // operators or business owners to item 1, operator booking history, and both set
                // the low-credit status flag.
                case 4568:
                    if(!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner"))
                    {
                        onMenuSelected(0);
                        setMenuItem(0);
                    }
                    else
                    {
                        onMenuSelected(1);
                        setMenuItem(1);
                    }
                    appPreferenceManager.setLowCreditStatus(true);
                    break;
                // MOOV_MONEY_PAYMENT_UPDATE and EVOUCHER_UPDATE both open item 5.
                case MOOV_MONEY_PAYMENT_UPDATE:
                    onMenuSelected(5);
                    setMenuItem(5);
                    break;
                case INVOICE_FLOW_PROCESS:
                    if(!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner"))
                    {
                        onMenuSelected(0);
                        setMenuItem(0);
                    }
                    else
                    {
                        onMenuSelected(1);
                        setMenuItem(1);
                    }
                    appPreferenceManager.setLowCreditStatus(true);
                break;
                // Request code 1234 passes the picked place to BookACarFragment's fare dialog;
                // missing coordinates default to 0.0 and a missing IS_DESTINATION flag to false.
                // On any other screen the result is dropped.
                case 1234:
                    if(mContent instanceof BookACarFragment)
                    {
                        ((BookACarFragment)mContent)
                                        .setLatLngDataToFareDialog(data
                                                        .getDoubleExtra("latitude", 0.0), data
                                                        .getDoubleExtra("longitude", 0.0), data
                                                        .getStringExtra("ADDRESS"), data
                                                        .getBooleanExtra("IS_DESTINATION", false));
                    }
                break;
                // Request code 1121 is forwarded unchanged to the booking or rental screen, which
                // handles it in its own onActivityResult.
                case 1121:
                    if(mContent instanceof BookACarFragment || mContent instanceof RentalFragment)
                    {
                        mContent.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                // Request code 4599 renames menu item 0 to the booking options header, then opens
                // item 2, advance bookings in both mappings.
                case 4599:
                    if(activity != null)
                    {
                        setMenuTitle(0, activity.getString(R.string.header_booking_options));
                    }
                    onMenuSelected(2);
                    setMenuItem(2);
                    break;
                case EVOUCHER_UPDATE:
                    onMenuSelected(5);
                    setMenuItem(5);
                    break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        // The three foreground receivers are registered before super.onResume and released in
        // onPause, so each resume and pause registers and unregisters one instance of each.
        registerBroadcastreceiversTripStatus();
        registerTripCancelByDriver();
        registerChangePickupDestinationBroadCast();
        // With unread notifications stored, the menu badge is set directly and BadgeCountBroadcast
        // carries the same count as badge_count to other listeners.
        if(appPreferenceManager.getNotificationCount() > 0)
        {
            Intent intentBadge = new Intent();
            intentBadge.setAction("com.talleren.driver.BadgeCountBroadcast");
            intentBadge.putExtra("badge_count", appPreferenceManager.getNotificationCount());
            passengerMenuListFragment.setNotificationCount(appPreferenceManager
                            .getNotificationCount());
            sendBroadcast(intentBadge);
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        unregisterBroadcastReceiversTripStatus();
        unregisterChangePickupDestinationBroadcast();
        unregisterTripCancelByDriverBroadcast();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent replaces the launch intent, so later getIntent calls see these extras.
        setIntent(intent);
        // While BookACarFragment is showing its requesting progress dialog, the new intent's
        // extras are not acted on at all.
        if(mContent instanceof BookACarFragment)
        {
            ProgressDialog progressDialog = ((BookACarFragment)mContent).requestingProgressDialog;
            if(progressDialog != null)
            {
                if(progressDialog.isShowing())
                {
                    return;
                }
            }
        }
        // Flags are checked in a fixed order and only the first true one acts; for example an
        // intent with both CURRENT_BOOKING and IS_TO_NOTIFICATION only opens item 0.
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            boolean isMyBookingHistoryNotification = bundle.getBoolean("MY_BOOKING_HISTORY");
            boolean isCurrentBookingNotification = bundle.getBoolean("CURRENT_BOOKING");
            boolean isToNotication = bundle.getBoolean("IS_TO_NOTIFICATION");
            boolean isCreditUpdate = bundle.getBoolean("com.talleren.driver.CreditUpdateBrodcast");
            boolean isLesBonPlanUpcomingBook = bundle.getBoolean("IS_LES_BON_PLAN_UPCOMING_BOOKING");
            boolean isChangePickupDestination = bundle.getBoolean("CHANGE_PICKUP_DESTINATION");
            if(isMyBookingHistoryNotification)
            {
                // When booking history is already shown, its list is reloaded in place instead of
                // being rebuilt through the menu.
                if(mContent instanceof BookingHistoryListFragment)
                {
                    ((BookingHistoryListFragment)mContent).callBookingHistoryTask(true);
                }
                else
                {
                    passengerMenuListFragment.setMenuItem(1);
                }
            }
            else if(isCurrentBookingNotification)
            {
                onMenuSelected(0);
            } 
            else if(isToNotication)
            {
                // Item 7 is opened only when notifications are not already on screen; credit
                // updates and upcoming bookings use the same guard for their own screens.
                if(!(mContent instanceof NotificationFragment))
                {
                    onMenuSelected(7);
                    setMenuItem(7);
                }
            }
            else if(isCreditUpdate)
            {
                if(!(mContent instanceof TransactionHistoryFragment))
                {
                    onMenuSelected(5);
                    setMenuItem(5);
                }
            }
            else if(isLesBonPlanUpcomingBook)
            {
                if(!(mContent instanceof UpcomingJobsFragment))
                {
                    onMenuSelected(2);
                    setMenuItem(2);
                }
            }
            else if(isChangePickupDestination)
            {
                // A TOUR_MODEL payload is parsed and shown directly; without one, change details
                // are fetched for the stored tour id, which does nothing when none is stored.
                String changePickupDestinationModel = bundle.getString("TOUR_MODEL");
                if(!TextUtils.isEmpty(changePickupDestinationModel))
                {
                    ChangePickupDestinationResponseModel model = responseParser.getChangePickupDestinationResponseModel(changePickupDestinationModel);
                    if(model != null)
                    {
                        showChangePickupDestinationPopupDialog(model);
                    }
                }
                else
                {
                    getChangePickupDestinationDetailsApiTask();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops the LocationTracker started in onCreate and releases the three lifetime receivers;
        // the foreground receivers were already released in onPause.
        Intent intent = new Intent(this, LocationTracker.class);
        stopService(intent);
        unregisterBroadcastReceivers();
        unregisterCreditBroadcast();
        super.onDestroy();
    }

    /**
     * These three helpers delegate to passengerMenuListFragment, so they can only be used after
     * onCreate has created it.
     */
    public void setMenuTitle(int position, String title)
    {
        passengerMenuListFragment.setTitle(position, title);
    }

    public String getTitle(int position)
    {
        return passengerMenuListFragment.getTitle(position);
    }

    public void setMenuItem(int position)
    {
        passengerMenuListFragment.setMenuItem(position);
    }

    /**
     * Fetches the credit balance without a progress bar; GetCreditApiResult stores the reply and
     * refreshes the credit title.
     */
    private void creditApiCall()
    {
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, getCreditApiResult);
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Only for a stored role of passenger: menu item 4's title becomes the credits label, four
     * spaces, the currency name and the stored balance, so a balance of 13 ends with the currency
     * name followed directly by 13. The role is read from preferences here, not from userRole.
     */
    private void updateCredit()
    {
        if(appPreferenceManager.getUserRole().equalsIgnoreCase("passenger"))
        {
            setMenuTitle(4, activity.getResources().getString(R.string.talleren_credits) + "    "
                            + activity.getResources().getString(R.string.currency_name)
                            + new AppPreferenceManager(activity).getCreditBalance());
        }
    }

    /**
     * Shows a one-button CommonInfoDialog whose action tag goes to DialogDelegate; nothing is
     * shown while the activity is finishing, and cancelable is applied after show.
     */
    private void showDialog(String message, String action, boolean cancelable)
    {
        if(activity != null)
        {
            if(!activity.isFinishing())
            {
                CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity
                                .getResources().getString(R.string.ok), message, action,
                                new DialogDelegate());
                commonInfoDialog.show();
                commonInfoDialog.setCancelable(cancelable);
            }
        }
    }

    /**
     * Opens item 5 and moves the menu selection to match.
     */
    public void setTransactionHistoryScreen()
    {
        onMenuSelected(5);
        setMenuItem(5);
    }

    /**
     * Unlike onMenuSelected, this swap commits synchronously with commitNowAllowingStateLoss, so
     * the fragment is attached on return and no exception is thrown if state was already saved; it
     * skips the session check and map cleanup.
     */
    public void setBookACarFragment()
    {
        Fragment fragment = new BookACarFragment();
        mContent = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                        .commitNowAllowingStateLoss();
    }

    /**
     * Same synchronous swap as setBookACarFragment, for the rental screen.
     */
    public void setRentalFragment()
    {
        Fragment fragment = new RentalFragment();
        mContent = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                        .commitNowAllowingStateLoss();
    }

    /**
     * Same synchronous swap as setBookACarFragment, for the airport pickup screen.
     */
    public void setAirportPickupFragment()
    {
        Fragment fragment = new AirportPickUpFragment();
        mContent = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                        .commitNowAllowingStateLoss();
    }

    /**
     * Passes the favourite model and its list position to
     * FavouriteLocationsFragment.updateLocation when that screen is shown; otherwise the call is
     * dropped.
     */
    public void updateDeleteLocation(AddLocationModel favouriteLocationModel, int position)
    {
        if(mContent instanceof FavouriteLocationsFragment)
        {
            ((FavouriteLocationsFragment)mContent).updateLocation(favouriteLocationModel, position);
        }
    }

    /**
     * Passes both the display and the server date-time strings to the rental or airport screen;
     * other screens ignore them.
     */
    public void setDateTime(String dateTime, String dateTimeServer)
    {
        if(mContent instanceof RentalFragment)
        {
            ((RentalFragment)mContent).setDateTime(dateTime, dateTimeServer);
        }
        if(mContent instanceof AirportPickUpFragment)
        {
            ((AirportPickUpFragment)mContent).setDateTime(dateTime, dateTimeServer);
        }
    }

    /**
     * Handles the action tags of dialogs built by showDialog: invalid_session wipes stored data
     * and starts LoginActivity in a new task, INVOICE_GENERATED opens RateTripActivity, and any
     * other tag, including the empty one used for plain alerts, does nothing.
     */
    public class DialogDelegate implements CommunicationInterface
    {
        @Override
        public void setCommunication(String message)
        {
            if(message.equalsIgnoreCase("invalid_session"))
            {
                AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
                appPreferenceManager.clearAllData();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else if(message.equalsIgnoreCase(INVOICE_GENERATED))
            {
                // The tour id comes from the booking, rental or airport screen on display, then
                // from preferences if still empty; the ended status clears the stored id before
                // showing this dialog, so in that flow the preference fallback yields an empty
                // string.
                String tourId = "";
               if(mContent instanceof  BookACarFragment)
               {
                BookACarFragment bookACarFragment = (BookACarFragment)mContent;
                tourId = bookACarFragment.tourId;
               }
                if(mContent instanceof  RentalFragment )
                {
                    RentalFragment rentalFragment = (RentalFragment)mContent;
                    tourId = rentalFragment.tourId;
                }
                if(mContent instanceof  AirportPickUpFragment )
                {
                    AirportPickUpFragment rentalFragment = (AirportPickUpFragment)mContent;
                    tourId = rentalFragment.tourId;
                }
                if(TextUtils.isEmpty(tourId))
                {
                    tourId = appPreferenceManager.getTourId();
                }
                // IS_RENTAL and IS_AIRPORT come from the last status broadcast; the result returns
                // as INVOICE_FLOW_PROCESS in onActivityResult, which goes back to the role's start
                // screen.
                Intent intent = new Intent(activity, RateTripActivity.class);
                intent.putExtra("tourId", tourId);
                intent.putExtra("IS_RENTAL",isRental);
                intent.putExtra("IS_AIRPORT",isAirport);
                startActivityForResult(intent, INVOICE_FLOW_PROCESS);
            }
        }

    }

    /**
     * Set on responseParser before the credit reply is parsed; its OK handler has no body.
     */
    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
        }
    }

    /**
     * Stores the raw JSON and a whole-number balance; a null parse leaves the stored values
     * untouched.
     */
    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate
    {
        @Override
        public void apiCallResult(String json)
        {
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if(creditModel != null)
            {
                appPreferenceManager.setCreditDetailsData(json);
                // The balance is rounded up: a credit of 12.3 is stored as "13" and -2.5 as "-2".
                int credits = (int)Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + credits);
                updateCredit();
            }
        }
    }

    /**
     * Caches the car type JSON only when it parses to a non-empty list, so a failed or empty reply
     * keeps the car types stored earlier.
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate
    {
        @Override
        public void apiCallResult(String json)
        {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            if(carTypeList != null)
            {
                if(carTypeList != null && carTypeList.size() == 0)
                {
                    return;
                }
                appPreferenceManager.setCarTypeData(json);
            }
        }
    }

    /**
     * Lifetime receiver: forwards the raw booking JSON to the screen on display and refreshes
     * booking options, then sets menu item 0's title from the booking status.
     */
    private class PassengerCurrentBookingBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
            DriverLocationModel driverLocationModel = responseParser
                            .getDriverLocationModel(currentBookingJson);
            // handleTripStatusResponse receives the JSON even when it does not parse to a model.
            if(mContent instanceof BookACarFragment)
            {
                ((BookACarFragment)mContent).handleTripStatusResponse(currentBookingJson, false);
            }
            // Booking options are refreshed by calling the fragment's onResume directly.
            if(mContent instanceof BookingOptionsFragment)
            {
                ((BookingOptionsFragment)mContent).onResume();
            }
            if(mContent instanceof RentalFragment)
            {
                ((RentalFragment) mContent).handleTripStatusResponse(currentBookingJson, false);
            }
            // accepted, on the way, arrived & waiting and started show current booking and clear
            // the timer flag; pending and new show current booking and leave the flag alone;
            // ended, cancelled by passenger and any other value show book a car, clear the flag
            // and disconnect the socket, and cancelled by passenger also refreshes credit.
            if(driverLocationModel != null && driverLocationModel.getStatus() != null)
            {
                String status = driverLocationModel.getStatus();
                if(status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("on the way")
                                || status.equalsIgnoreCase("arrived & waiting")
                                || status.equalsIgnoreCase("started"))
                {
                    setMenuTitle(0, activity.getResources()
                                    .getString(R.string.current_booking));
                    isToStartTimerForDriverLocation = false;
                }
                else if(status.equalsIgnoreCase("ended"))
                {
                    setMenuTitle(0, activity.getResources().getString(R.string.book_a_car));
                    isToStartTimerForDriverLocation = false;
                    SocketHelper.getInstance(activity).dissconnectSocket();
                }
                else if(status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("new"))
                {
                    setMenuTitle(0, activity.getResources()
                                    .getString(R.string.current_booking));
                }
                else if(status.equalsIgnoreCase("cancelled by passenger"))
                {
                    setMenuTitle(0, activity.getResources().getString(R.string.book_a_car));
                    isToStartTimerForDriverLocation = false;
                    SocketHelper.getInstance(activity).dissconnectSocket();
                    creditApiCall();
                }
                else
                {
                    setMenuTitle(0, activity.getResources().getString(R.string.book_a_car));
                    isToStartTimerForDriverLocation = false;
                    SocketHelper.getInstance(activity).dissconnectSocket();
                }
            }
            else
            {
                // With no model or no status, the title resets and the socket is disconnected, but
                // the timer flag keeps its value.
                setMenuTitle(0, activity.getResources().getString(R.string.book_a_car));
                SocketHelper.getInstance(activity).dissconnectSocket();
            }
        }
    }

    /**
     * Refreshes credit and opens item 5; any exception from either call is caught and dropped,
     * leaving the current screen.
     */
    private class CreditUpdateBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                creditApiCall();
                setTransactionHistoryScreen();
            }
            catch(Exception exp)
            {
            }
        }
    }

    /**
     * On OK, clears the activity stack, the same result as an EXIT_MESSAGE answer through
     * PassengerDialogDelegate.
     */
    private class ExitConfirmOkListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
            clearActivityStack();
        }
    }

    /**
     * Called from onResume; registers a new receiver for the cancel-by-driver action on the
     * application context.
     */
    private void registerTripCancelByDriver()
    {
        tripCancelByDriverBroadcastReceiver = new TripCancelByDriverBroadcastReceiver();
        tripCancelByDriverIntentFilter = new IntentFilter("com.talleren.driver.CancelByDriverBroadcast");
        getApplicationContext().registerReceiver(tripCancelByDriverBroadcastReceiver,
                tripCancelByDriverIntentFilter);
    }
    
    /**
     * Releases the receiver created by the latest onResume.
     */
    private void unregisterTripCancelByDriverBroadcast()
    {
        if(tripCancelByDriverBroadcastReceiver != null)
        {
            getApplicationContext().unregisterReceiver(tripCancelByDriverBroadcastReceiver);
        }
    }
    
    /**
     * Acts only while the static ApplicationController.IS_TRIP_CANCEL_BY_DRIVER is false and then
     * sets it, so repeats are ignored until other code resets it; it marks the no-driver popup as
     * seen, shows it as a non-cancelable alert with an empty action, and has the booking or rental
     * screen fetch driver location again.
     */
    private class TripCancelByDriverBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(!ApplicationController.IS_TRIP_CANCEL_BY_DRIVER)
            {
                isTripCannotCompletePopupSeen = true;
                ApplicationController.IS_TRIP_CANCEL_BY_DRIVER = true;
                    showDialog(activity.getResources().getString(R.string.msg_no_driver_found),
                            "",
                            false);

                if(mContent != null)
                {
                    if(mContent instanceof BookACarFragment)
                    {
                        ((BookACarFragment)mContent).callDriverLocationApi();
                    }
                    else if(mContent instanceof RentalFragment)
                    {
                        ((RentalFragment)mContent).callDriverLocationApi();
                    }
                }
            }
        }
    }
    
    /**
     * Re-renders the credit title from the stored balance without calling the server.
     */
    private class UpdateCreditBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateCredit();
        }
    }
    
    /**
     * Registered per onResume like the trip-cancel receiver; while paused, a change request
     * reaches this activity only through the CHANGE_PICKUP_DESTINATION extra in onCreate or
     * onNewIntent.
     */
    private void registerChangePickupDestinationBroadCast()
    {
        changePickupDestinationBroadcastReceiver = new ChangePickupDestinationBroadcastReceiver();
        changePickupDestinationIntentFilter = new IntentFilter("com.talleren.driver.ChangePickupDestinationBroadcast");
        getApplicationContext().registerReceiver(changePickupDestinationBroadcastReceiver,
                changePickupDestinationIntentFilter);
    }
    
    private void unregisterChangePickupDestinationBroadcast()
    {
        if(changePickupDestinationBroadcastReceiver != null)
        {
            getApplicationContext().unregisterReceiver(changePickupDestinationBroadcastReceiver);
        }
    }
    
    /**
     * Shows the confirm dialog only when TOUR_MODEL is present and parses; otherwise the broadcast
     * is dropped.
     */
    private class ChangePickupDestinationBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null)
            {
                String changePickupDestinationModel = intent.getStringExtra("TOUR_MODEL");
                if(!TextUtils.isEmpty(changePickupDestinationModel))
                {
                    ChangePickupDestinationResponseModel model = responseParser.getChangePickupDestinationResponseModel(changePickupDestinationModel);
                    if(model != null)
                    {
                        showChangePickupDestinationPopupDialog(model);
                    }
                }
            }
        }
    }
    
    /**
     * Not cancelable, so the user must answer inside the dialog; its outcome message is shown as a
     * toast by MultipleDialogDelegate.
     */
    private void showChangePickupDestinationPopupDialog(ChangePickupDestinationResponseModel model)
    {
        ChangePickupDestinationConfirmDialog changePickupDestinationConfirmDialog
        = new ChangePickupDestinationConfirmDialog(activity, model, new MultipleDialogDelegate());
        changePickupDestinationConfirmDialog.setCancelable(false);
        changePickupDestinationConfirmDialog.show();
    }
    
    /**
     * Fetches change details only when a tour id is stored; with none stored the call returns
     * without doing anything.
     */
    public void getChangePickupDestinationDetailsApiTask()
    {
        if(!TextUtils.isEmpty(appPreferenceManager.getTourId()))
        {
            ApiCallAsyncTask apiCallAsyncTask;
            apiCallAsyncTask = AsyncTaskForRequest.getChangePickupDestinationDetailsApiTask(activity,
                    appPreferenceManager.getTourId(), new ChangePickupDestinationDetailsApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }
    
    /**
     * An HTML page in place of JSON is treated as a server failure and only a toast is shown;
     * otherwise a parsed model opens the confirm dialog.
     */
    private class ChangePickupDestinationDetailsApiCallResult implements ApiCallAsyncTaskDelegate
    {
        @Override
        public void apiCallResult(String json)
        {
            if(json.contains("<!doctype html><html><head>"))
            {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.something_went_wrong),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                ChangePickupDestinationResponseModel model = responseParser.getChangePickupDestinationResponseModel(json);
                if(model != null)
                {
                    showChangePickupDestinationPopupDialog(model);
                }
            }
        }
    }
    
    /**
     * actionType is ignored; every result just shows message as a short toast.
     */
    private class MultipleDialogDelegate implements CommunicationInterfaceBoth
    {
        @Override
        public void setCommunication(String message, String actionType)
        {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    private class StartTripAlertOkClickListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
        }
    }
    
    /**
     * Does the same as the invalid_session branch of DialogDelegate: wipes stored data and starts
     * LoginActivity in a new task.
     */
    private class InvalidSessionAlertDialogOkButtonListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
            AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
            appPreferenceManager.clearAllData();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private class CancelByDriverTripAlertOkClickListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
        }
    }

    private class EndTripAlertOkClickListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
        }
    }

    /**
     * On OK, opens menu item 1 without moving the menu selection.
     */
    private class AcceptripAlertOkClickListener implements AlertDialogMessage.AlertDialogListener
    {
        @Override
        public void onAlertDialogOkButtonListener()
        {
            onMenuSelected(1);
        }
    }

    /**
     * Receives the action tag reported back by the CommonMessageDialog instances created in this
     * class.
     */
    public class PassengerDialogDelegate implements CommunicationInterface
    {
        @Override
        public void setCommunication(String message)
        {
            // TRIP_STARTED moves to booking options unless the booking or rental screen is already
            // showing; INVOICE_GENERATED goes to item 0, DRIVER_CANCEL to item 1, and EXIT_MESSAGE
            // calls clearActivityStack.
            if(message.equalsIgnoreCase(TRIP_STARTED))
            {
                if(mContent != null)
                {
                    if(!(mContent instanceof BookACarFragment) && !(mContent instanceof RentalFragment))
                    {
                        onMenuSelected(0);
                        setMenuItem(0);
                    }
                }
            }
            else if(message.equalsIgnoreCase(INVOICE_GENERATED))
            {
                onMenuSelected(0);
                setMenuItem(0);
            }
            else if(message.equalsIgnoreCase(DRIVER_CANCEL))
            {
                onMenuSelected(1);
                setMenuItem(1);
            }
            else if(message.equalsIgnoreCase(EXIT_MESSAGE))
            {
                clearActivityStack();
            }
        }
    }

    /**
     * Foreground receiver that turns status changes into dialogs. IS_JOB_ACCEPTED, IS_JOB_WAITING
     * and IS_JOB_STARTED in ApplicationController are set when their alert or action runs and
     * cleared by later statuses, so repeated broadcasts of one status do nothing more.
     */
    private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            currentBookingJson = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON"); 
            DriverLocationModel driverLocationModel = responseParser
                            .getDriverLocationModel(currentBookingJson);
            if(driverLocationModel != null)
            {
                if(driverLocationModel.getStatus() != null)
                {
                    String status = driverLocationModel.getStatus();
                    isRental = driverLocationModel.isRental();
                    isAirport = driverLocationModel.isAirportBooking();
                    // The first accepted after a reset asks BookACarFragment to re-check request
                    // status; every accepted also clears IS_JOB_STARTED so a later started can
                    // alert again.
                    if(status.equalsIgnoreCase("accepted"))
                    {
                        ApplicationController.IS_JOB_STARTED = false;
                        if(!ApplicationController.IS_JOB_ACCEPTED)
                        {
                            if(mContent instanceof BookACarFragment)
                            {
                                ((BookACarFragment)mContent).callRequestStatusApi(true);
                            }
                            ApplicationController.IS_JOB_ACCEPTED = true;
                        }
                    }
                    else if(status.equalsIgnoreCase("on the way"))
                    {
                        // On the way clears the waiting flag, so a later arrived & waiting is
                        // handled again, and allows the no-driver popup to appear again.
                        ApplicationController.IS_JOB_WAITING = false;
                        isTripCannotCompletePopupSeen = false;
                    }
                    else if(status.equalsIgnoreCase("started"))
                    {
                        ApplicationController.IS_JOB_WAITING = false;
                        // The trip-started dialog, and the rental package timer on a rental
                        // screen, happen only on the first started since IS_JOB_STARTED was last
                        // cleared.
                        if(!ApplicationController.IS_JOB_STARTED)
                        {
                            if(mContent instanceof RentalFragment)
                            {
                                ((RentalFragment) mContent).manageRentalPackageTimer();
                            }
                            commonMessageDialog = new CommonMessageDialog(activity,
                                    activity.getResources().getString(R.string.no),
                                    activity.getResources().getString(R.string.yes),
                                    activity.getResources().getString(R.string.passenger_trip_started_msg),
                                    TRIP_STARTED,
                                    passengerDialogDelegate);
                            commonMessageDialog.show();
    
                            ApplicationController.IS_JOB_STARTED = true;
                        }
                    }
                    else if(status.equalsIgnoreCase("arrived & waiting"))
                    {
                        // The first arrived & waiting clears IS_JOB_ACCEPTED and sets both waiting
                        // flags; no dialog is shown here.
                        if(!ApplicationController.IS_JOB_WAITING)
                        {
                            ApplicationController.IS_JOB_ACCEPTED = false;
                            if(!ApplicationController.IS_JOB_WAITING)
                            {
                                ApplicationController.IS_JOB_WAITING = true;
                                ApplicationController.IS_WAITING_ALERT_SHOWED = true;
                            }
                        }
                    }
                    else if(status.equalsIgnoreCase("ended"))
                    {
                        // Ended is acted on only after a started was seen: flags reset, the stored
                        // tour id is cleared, any open message dialog closes, and a non-cancelable
                        // invoice dialog appears whose answer leads to RateTripActivity through
                        // DialogDelegate.
                        if(ApplicationController.IS_JOB_STARTED)
                        {
                            ApplicationController.IS_JOB_STARTED = false;
                            ApplicationController.IS_JOB_ACCEPTED = false;
                            appPreferenceManager.setTourId("");
                            dismissEarlierDialog();
                            showDialog(
                                    activity.getResources().getString(R.string.passenger_trip_ended_msg),
                                    INVOICE_GENERATED,
                                    false);
                            creditApiCall();
                        }
                    }
                    else if(status.equalsIgnoreCase("cancelled by driver"))
                    {
                        // Flags and the stored tour id are reset first, whatever the reason.
                        ApplicationController.IS_JOB_WAITING = false;
                        ApplicationController.IS_JOB_STARTED = false;
                        ApplicationController.IS_JOB_ACCEPTED = false;
                        appPreferenceManager.setTourId("");
                        String reasonId = driverLocationModel.getReasonId();
                        String firstName = "";
                        if(userModel != null)
                        {
                            firstName = userModel.getFirstName();
                        }
                        // reasonId must be a decimal integer for parseInt. Reason 1 shows the
                        // no-driver message once and returns before the menu reset and credit
                        // refresh; reason 3 shows a cancelable alert and nulls commonMessageDialog
                        // so no second dialog follows; any other reason, or none, builds the
                        // cancel dialog with Customerfirstname replaced by the user's first name.
                        if(!TextUtils.isEmpty(reasonId))
                        {
                            int id = Integer.parseInt(reasonId);
                            if(id == 1)
                            {
                              if(!isTripCannotCompletePopupSeen)
                              {
                                  isTripCannotCompletePopupSeen = true;
                                  showDialog(activity.getResources().getString(R.string.msg_no_driver_found),
                                          "",
                                          true);
                              }
                              return;
                            }
                            else if(id == 3)
                            {
                                showDialog(activity.getResources().getString(R.string.msg_cancel_trip_customer_asked_to),
                                        "",
                                        true);
                                commonMessageDialog = null;
                            }
                            else
                            {
                                commonMessageDialog = new CommonMessageDialog(
                                        activity,
                                        activity.getResources().getString(R.string.no),
                                        activity.getResources().getString(R.string.yes),
                                        activity.getResources()
                                        .getString(R.string.passenger_trip_cancelled_by_driver_msg)
                                        .replace("Customerfirstname", firstName),
                                        DRIVER_CANCEL,
                                        passengerDialogDelegate);
                            }
                        }
                        else
                        {
                            commonMessageDialog = new CommonMessageDialog(
                                    activity,
                                    activity.getResources().getString(R.string.no),
                                    activity.getResources().getString(R.string.yes),
                                    activity.getResources()
                                    .getString(R.string.passenger_trip_cancelled_by_driver_msg)
                                    .replace("Customerfirstname", firstName),
                                    DRIVER_CANCEL,
                                    passengerDialogDelegate);
                        }
                        // Shown only if a cancel dialog was built above; every reason except 1
                        // then returns to booking options and refreshes credit.
                        if(commonMessageDialog != null)
                        {
                            commonMessageDialog.show();
                        }
                        onMenuSelected(0);
                        setMenuItem(0);
                        creditApiCall();
                    }
                    else if(status.equalsIgnoreCase("passenger unavailable"))
                    {
                        // Trip state is reset; the requesting dialog and API call are cancelled
                        // and an alert shown only on the booking or rental screen, while credit is
                        // refreshed on any screen.
                        ApplicationController.IS_JOB_WAITING = false;
                        ApplicationController.IS_JOB_STARTED = false;
                        ApplicationController.IS_JOB_ACCEPTED = false;
                        appPreferenceManager.setTourId("");
                        if(mContent instanceof BookACarFragment)
                        {
                            ((BookACarFragment)mContent).cancelRequestingDialogAndApi();
                            showDialog(activity.getResources().getString(R.string.passenger_unavailable_socket_alert),
                                    "",
                                    true);
                        }
                        else if(mContent instanceof RentalFragment)
                        {
                            ((RentalFragment)mContent).cancelRequestingDialogAndApi();
                            showDialog(activity.getResources().getString(R.string.passenger_unavailable_socket_alert),
                                    "",
                                    true);
                        }
                        creditApiCall();
                    }
                    else if(status.equalsIgnoreCase("cancelled by driver"))
                    {
                        ApplicationController.IS_JOB_WAITING = false;
                        ApplicationController.IS_JOB_STARTED = false;
                        ApplicationController.IS_JOB_ACCEPTED = false;
                        appPreferenceManager.setTourId("");
                        commonMessageDialog = new CommonMessageDialog(activity,
                                activity.getResources().getString(R.string.no),
                                activity.getResources().getString(R.string.yes),
                                activity.getResources().getString(R.string.passenger_trip_cancelled_by_driver_msg),
                                DRIVER_CANCEL,
                                passengerDialogDelegate);
                        commonMessageDialog.show();
                        onMenuSelected(0);
                        setMenuItem(0);
                    }
                    // For airport bookings, the first on the way status seen while the advance
                    // bookings list is shown jumps once to booking options; isFirst is cleared
                    // only when that jump happens.
                    if(isAirport)
                    {

                        if(isFirst)
                        {
                            if(status.equalsIgnoreCase("on the way"))
                            {
                                if(mContent instanceof MyAdvanceBookingListFragment)
                                {
                                    isFirst=false;
                                    onMenuSelected(0);
                                    setMenuItem(0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
