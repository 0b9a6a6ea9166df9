/*
 * Keeps one shared, reference-counted monitor that registers a PhoneStateListener relay per SIM
 * with TelephonyManager and passes call-state changes to CallStateListeners kept in descending
 * priority order. Listening and the reject reminder start when the first listener is added and
 * stop when the last one is removed or the reference count drops to zero. On ringing it can first
 * lower the ringer and switch vibrate off; it restores them only if every listener allows the
 * call, or later when the call goes idle. It can also end the current call through the platform or
 * hidden telephony API.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.reminder.reject.CallRejectReminder;
import com.zenrivio.utils.MethodInvoker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

class CallStateMonitor implements com.zenrivio.utils.refcount.RefCounted {

    /**
     * Forwards call-state changes from TelephonyManager to the monitor. It holds the monitor
     * weakly, so the registered relay does not by itself keep the monitor reachable.
     */
    private static class CallStateRelay extends PhoneStateListener {
        private final WeakReference<CallStateMonitor> managerRef;

        public CallStateRelay(CallStateMonitor csManager) {
            managerRef = new WeakReference<CallStateMonitor>(csManager);
        }

        /**
         * Binds the relay to one subscription by writing a hidden PhoneStateListener field on SDK
         * 19 and up. If neither field exists, getSubIdField returns null, field.set throws, and
         * the warning is logged with the field left unset.
         */
        public CallStateRelay(CallStateMonitor csManager, int subscriptionId){
           if (Build.VERSION.SDK_INT >= 19) {
               try{
                   Field field=getSubIdField();
                   field.set(this, subscriptionId);
               }catch (Exception e){
                   Log2.warn("IncomingCallHook", "Doesn't support phone state listener for multi-SIM yet");
               }
           }
           managerRef = new WeakReference<CallStateMonitor>(csManager);
        }

        /**
         * Tries the field name "mSubId" first and then "mSubscription", returning null when
         * neither is declared.
         */
        private Field getSubIdField() {
            Field field=null;
            try{
                field = PhoneStateListener.class.getDeclaredField("mSubId");
                field.setAccessible(true);
            }catch (NoSuchFieldException e) {
            }

            if(field==null){
                try {
                  field = PhoneStateListener.class.getDeclaredField("mSubscription");
                    field.setAccessible(true);
                } catch (NoSuchFieldException e) {
                }
            }

            return field;
        }


        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A collected monitor means there is nobody to notify, so the event is dropped. States
            // other than the three handled ones are ignored.
            CallStateMonitor csManager = managerRef.get();
            if (csManager != null) {
               switch (state) {
                   case TelephonyManager.CALL_STATE_OFFHOOK:
                       csManager.onCallOffhook(incomingNumber);
                       break;
                   case TelephonyManager.CALL_STATE_IDLE:
                       csManager.onCallEnded(incomingNumber);
                       break;
                   case TelephonyManager.CALL_STATE_RINGING:
                       csManager.onCallRinging(incomingNumber);
                       break;
               }
           }
       }
    }

    /**
     * Implementations are called in priority order. Returning false from any allow method stops
     * the listeners after it from being called for that event.
     */
    public interface CallStateListener {
        public int getPriority();

        public boolean allowRinging(String incomingNumber);

        public boolean allowOffhook(String incomingNumber);

        public boolean allowIdle(String incomingNumber);
    }

    private static CallStateMonitor instance = null;
    /**
     * Kept sorted by descending priority by addListener. Equal priorities put the newest entry
     * first.
     */
    private final LinkedList<CallStateListener> callbacks =
            new LinkedList<CallStateListener>();
    /**
     * One slot per SIM reported by getSimCount. A slot stays null for a SIM whose subscriber id is
     * empty or whose lookup failed, and every loop over the array skips nulls.
     */
    private PhoneStateListener listeners[];
    private Context appContext = null;
    protected final TelephonyManager telephonyManager;
    protected final AudioManager audioManager;
    /**
     * silentRing enables silencing on ringing. ringSilenced marks that the saved volume and
     * vibrate values are live, so a second ring does not overwrite them with the already lowered
     * values.
     */
    private boolean silentRing = false;
    private int refCount = 0;
    private boolean ringSilenced = false;
    /**
     * -1 means no volume has been saved yet.
     */
    private int savedRingVolume = -1;
    private int savedVibrateMode;
    private final CallRejectReminder rejectManager;


    protected CallStateMonitor(Context context) {
        this.appContext = context.getApplicationContext();
        this.telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        rejectManager = new CallRejectReminder(appContext);
        initListeners(appContext);
    }

    /**
     * Maps a SIM slot index to its subscription id via SubscriptionManager.getSubId by reflection.
     * It takes element 0 of the returned array, read as int[] above SDK 21 and as long[] narrowed
     * to int otherwise. Any reflection failure propagates to the caller.
     */
    private static final int getSubscriptionId(int parament) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT > 21) {
            int subId = 0;
            int[] ints = (int[]) MethodInvoker
                    .invokeStaticByName("android.telephony.SubscriptionManager",
                            "getSubId", new Class[]{int.class}, new Object[]{parament});
            return ints[subId];
        } else {
            int subId = 0;
            return (int) ((long[]) MethodInvoker
                    .invokeStaticByName("android.telephony.SubscriptionManager",
                            "getSubId", new Class[]{int.class}, new Object[]{parament})
            )[subId];
        }
    }

    /**
     * Creates the singleton on first use under the class lock. Each call wraps the same instance
     * in a new RefHolder.
     */
    public static com.zenrivio.utils.refcount.RefHolder<CallStateMonitor> getInstance(Context context) {
        synchronized (CallStateMonitor.class) {
            if (instance == null) {
                instance = new CallStateMonitor(context);
            }
            return new com.zenrivio.utils.refcount.RefHolder<>(instance);
        }
    }

    /**
     * With one SIM the relay uses the default subscription. With several SIMs each slot gets a
     * subscription-bound relay only when a subscriber id can be read for it. The getSubscriberId
     * parameter type is int above SDK 21 and long otherwise. A failure in one slot is logged and
     * leaves that slot null without stopping the loop.
     */
    private void initListeners(Context context){
        int simCount = getSimCount(context);
        listeners = new PhoneStateListener[simCount];
        if (simCount == 1) {
            this.listeners[0] = new CallStateRelay(this);
        } else if (simCount > 1) {
            for (int i = 0; i < this.listeners.length; i++) {
                try {
                    int subId = getSubscriptionId(i);
                    Object phone = context.getSystemService(Context.TELEPHONY_SERVICE);
                    String subscriberId = "";
                    if (Build.VERSION.SDK_INT > 21){
                        subscriberId = (String) MethodInvoker.invokeVirtual(phone,
                                "getSubscriberId",new Class[]{int.class}, subId);
                    }else {
                        subscriberId = (String) MethodInvoker.invokeVirtual(phone,
                                "getSubscriberId",new Class[]{long.class}, subId);
                    }
                    if (!TextUtils.isEmpty(subscriberId)) {
                        this.listeners[i] = new CallStateRelay(this, getSubscriptionId(i));
                    }
                } catch (Exception e) {
                    Log2.debug("IncomingCallHook", e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Defaults to 1 when the hidden getSimCount call fails. A result of 0 gives an empty listener
     * array, so nothing is registered.
     */
    private static int getSimCount(Context context) {
        int cnt = 1;
        try {
            Object phone = context.getSystemService(Context.TELEPHONY_SERVICE);
            cnt = (Integer)MethodInvoker.invokeVirtual(phone,"getSimCount",null);
        } catch (Exception e) {
        }
        return cnt;
    }

    private void startListening() {
        for(PhoneStateListener listener : listeners){
            if(listener != null) {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Locks the class before the instance, the same monitor getInstance uses. Clearing the
     * singleton is therefore atomic with creation, and the next getInstance after the count
     * reaches zero builds a fresh monitor.
     */
    @Override
    public void release() {
        synchronized (CallStateMonitor.class) {
            synchronized (this) {
                if (--refCount == 0) {
                    stopListening();
                    if (this == instance)
                        instance = null;
                }
            }
        }
    }

    /**
     * Does nothing when no callbacks remain, because removeListener has already unregistered the
     * relays and stopped the reminder in that case. It is not synchronized itself; release calls
     * it under the lock.
     */
    protected void stopListening() {
        if (!callbacks.isEmpty()) {
            for(PhoneStateListener listener : listeners){
                if(listener != null) {
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
            }

            callbacks.clear();
            rejectManager.stop();
        }
    }

    /**
     * Walks to the first entry whose priority is less than or equal to the new one, steps back,
     * and inserts there. Example: adding priority 3 to [5, 3, 1] gives [5, 3(new), 3, 1]. Only the
     * transition to exactly one callback starts the relays and the reminder, so later additions do
     * not register twice. A callback already present is ignored.
     */
    public void addListener(CallStateListener callback) {
        synchronized (this) {
            if (!callbacks.contains(callback)) {
                ListIterator<CallStateListener> iter = callbacks.listIterator();
                while (iter.hasNext()) {
                    if (callback.getPriority() >= iter.next().getPriority()) {
                        iter.previous();
                        break;
                    }
                }

                iter.add(callback);
                if (1 == callbacks.size()) {
                    startListening();
                    rejectManager.start();
                }
            }
        }
    }

    protected void onCallRinging(String incomingNumber) {
        boolean prohibited = false;
        // keep the ringer quiet while the listeners decide on the call
        silentRing();
        // The first listener that refuses leaves the ringer silenced and skips the reject
        // reminder. onCallEnded's resumeRing undoes the silencing once the call goes idle.
        CallStateListener[] listeners = getCallbacksSnapshot();
        if (listeners != null) {
            for (CallStateListener listener : listeners) {
                if (!listener.allowRinging(incomingNumber)) {
                    prohibited = true;
                    break;
                }
            }
        }

        if(!prohibited){
            resumeRing();
            rejectManager.onIncomingCall(incomingNumber);
        }
    }

    public void setSilentRing(boolean value) {
        synchronized (this) {
            silentRing = value;
        }
    }

    @Override
    public void addRef() {
        synchronized (this) {
            refCount++;
        }
    }

    /**
     * Removing the last callback unregisters every relay and stops the reminder; the callback list
     * itself is already empty here.
     */
    public void removeListener(CallStateListener callback) {
        synchronized (this) {
            callbacks.remove(callback);
            if (callbacks.isEmpty()) {
                for(PhoneStateListener listener : listeners){
                    if(listener != null) {
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                    }
                }

                rejectManager.stop();
            }
        }
    }

    protected void onCallOffhook(String incomingNumber) {
        CallStateListener[] listeners = getCallbacksSnapshot();
        if (listeners != null) {
            for (CallStateListener listener : listeners) {
                if (!listener.allowOffhook(incomingNumber))
                    break;
            }
        }
    }

    protected void onCallEnded(String incomingNumber) {
        CallStateListener[] listeners = getCallbacksSnapshot();
        // Restores the ringer before dispatch, so a call that was kept silent gets its volume and
        // vibrate setting back even if a listener stops the chain.
        resumeRing();

        if (listeners != null) {
            for (CallStateListener listener : listeners) {
                if (!listener.allowIdle(incomingNumber))
                    break;
            }
        }
    }

    /**
     * Acts only while no call listener is registered. In that case it asks ComponentRegistrar to
     * report a license change; PhoneStateChangeReceiver calls it.
     */
    public void onAllListenersRemoved() {
        if (callbacks.size() == 0) {
            new ComponentRegistrar(appContext).notifyLicenseChanged();
        }
    }

    /**
     * Rebuilds the relay array for the current SIM setup. The old relays are unregistered first so
     * they stop delivering events. The new ones are registered only if callbacks exist, which
     * matches what addListener would have done.
     */
    void resetListeners() {
        for(PhoneStateListener listener : listeners){
            if(listener != null) {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
        }

        initListeners(appContext);

        if (!callbacks.isEmpty()) {
            startListening();
        }
    }

    /**
     * Copies under the lock so that listeners can add or remove themselves during dispatch without
     * changing the list being iterated. It returns null rather than an empty array, and every
     * caller checks for that.
     */
    protected CallStateListener[] getCallbacksSnapshot() {
        synchronized (this) {
            if (!callbacks.isEmpty())
                return callbacks.toArray(
                        new CallStateListener[callbacks.size()]);
            else
                return null;
        }
    }

    @Override
    public void finalize() throws Throwable {
        stopListening();
        super.finalize();
    }

    /**
     * Ends the current call, through TelecomManager from P onwards and through the hidden
     * ITelephony interface before that.
     */
    public boolean endCall2() {

        boolean result=false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //From P onwards supported method
                TelecomManager tm = (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);
                // A missing TelecomManager leaves the result false.
                if (tm != null) {
                    result = tm.endCall();
                }
            } else {
                try {
                    // Any failure, including a null return that fails the Boolean unboxing, is
                    // caught and reported as false.
                    result = (Boolean) ITelephony.class.getMethod("endCall").invoke(getITelephony());
                } catch (Exception localException) {
                    result = false;
                }
            }

        return result;
    }

    /**
     * Looks the private method up on the runtime TelephonyManager class and opens it with
     * setAccessible. It throws if that class does not declare it.
     */
    protected ITelephony getITelephony() throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {

        Method method = this.telephonyManager.getClass()
                .getDeclaredMethod("getITelephony");

        method.setAccessible(true);
        return ITelephony.class.cast(method.invoke(this.telephonyManager));

    }

    /**
     * Applies only when silencing is enabled and not already in effect. The ringer vibrate setting
     * is saved and switched off. A volume above 1 is lowered to 1, so a saved volume of 7 becomes
     * 1, while 0 or 1 is left as is. Any AudioManager failure is logged and leaves ringSilenced
     * unchanged.
     */
    void silentRing() {
        synchronized (this) {
            if (silentRing && !ringSilenced)
                try {
                    savedVibrateMode = this.audioManager.getVibrateSetting(
                            AudioManager.VIBRATE_TYPE_RINGER);
                    this.audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
                            AudioManager.VIBRATE_SETTING_OFF);

                    savedRingVolume =
                            this.audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (savedRingVolume > 1)
                        this.audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
                    ringSilenced = true;
                    if (Log2.isLoggable("IncomingCallHook", Log.DEBUG)) {
                        Log2.debug("IncomingCallHook", "slient ring: mVibrate = "
                                + savedVibrateMode + " mRingVolume = "
                                + savedRingVolume);
                    }
                } catch (Exception e) {
                    Log2.debug("IncomingCallHook", "slientRing()", e);
                }
        }
    }

    /**
     * Restores the volume only when the saved value was above 1, which mirrors silentRing's
     * condition; a saved 0 or 1 was never changed. The saved vibrate setting is always written
     * back.
     */
    void resumeRing() {
        synchronized (this) {
            if (ringSilenced) {
                try {
                    if (savedRingVolume > 1)
                        this.audioManager.setStreamVolume(
                                AudioManager.STREAM_RING, savedRingVolume, 0);
                    ringSilenced = false;
                    this.audioManager.setVibrateSetting(
                            AudioManager.VIBRATE_TYPE_RINGER, savedVibrateMode);
                    if (Log2.isLoggable("IncomingCallHook", Log.DEBUG)) {
                        Log2.debug("IncomingCallHook", "slient ring: mVibrate = "
                                + savedVibrateMode + " mRingVolume = "
                                + savedRingVolume);
                    }
                } catch (Exception e) {
                    Log2.debug("IncomingCallHook", "resumeRing()", e);
                }
            }
        }
    }

}
