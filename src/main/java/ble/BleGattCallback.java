/*
 * Receives Android GATT client events for one connection and passes them on to a
 * ConnectListenerAdapter and its controller. Connection changes become onStart, onFailure or a
 * disconnect of the controller's GattManager, and a successful connect also asks the device to
 * bond. Successful service discovery hands the GattManager its own gatt through setSession, and
 * characteristic notifications go to the controller's BleTabletHandler. Read and write completions
 * only build hex text of the value. Every callback that uses the listener casts it to
 * ConnectListenerAdapter, so any other ConnectListener implementation throws ClassCastException on
 * those paths.
 */
package ble;

import ble.connect.ConnectListenerAdapter;
import ble.tablet.BleTabletHandler;
import sdk.bt.ble.listener.ConnectListener;
import ble.state.StateHolder;
import pen.sdk.ble.tablet.gatt.GattManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

public class BleGattCallback extends BluetoothGattCallback {

    /**
     * Only onConnectionStateChange accepts a null listener, by returning early; the other
     * callbacks that use it cast it and dereference it directly.
     */
    public final ConnectListener listener;

    /**
     * Builds an anonymous BroadcastReceiver, stores the listener, and then calls lock() on the
     * shared StateHolder singleton.
     */
    public BleGattCallback(ConnectListener listener) {
        // 接收器创建后未被保存或注册
        new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                StateHolder stateHolder=StateHolder.getInstance();
                synchronized (stateHolder){
                }
                String action=intent.getAction();
                // requireNonNull makes an intent without extras throw NullPointerException before
                // the action is checked, so every handled broadcast must carry a Bundle.
                Bundle bundle=Objects.requireNonNull(intent.getExtras());
                Object[] lstName= Objects.requireNonNull(bundle.keySet().toArray());
                int size=lstName.length;
                for(int i=0;i<size;i++){
                    String key= Arrays.toString(lstName);
                    stateHolder=StateHolder.getInstance();
                    String entry=""+key+bundle.get(key);
                    synchronized (stateHolder){
                    }
                }
                BluetoothDevice btDevice = null;
                // For ACTION_FOUND, only a device in BOND_NONE yields a text line of name and
                // address; bonding or bonded devices match no case and are ignored.
                if(BluetoothDevice.ACTION_FOUND.equals(action)){
                    btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (btDevice.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            String found = "   未配对" + "|" + btDevice.getName() + "|" + btDevice.getAddress();
                            stateHolder=StateHolder.getInstance();
                            synchronized (stateHolder){
                            }
                            break;
                    }
                }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                    btDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // BOND_BONDING and BOND_BONDED both call lock() on the StateHolder, while
                    // BOND_NONE only enters its monitor.
                    switch(btDevice.getBondState()){
                        case BluetoothDevice.BOND_BONDING:
                            stateHolder=StateHolder.getInstance();
                            stateHolder.lock();
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            stateHolder=StateHolder.getInstance();
                            stateHolder.lock();
                            break;
                        case BluetoothDevice.BOND_NONE:
                            stateHolder=StateHolder.getInstance();
                            synchronized (stateHolder){
                            }
                            break;
                    }
                }
            }
        };
        this.listener = listener;
        StateHolder stateHolder=StateHolder.getInstance();
        String message = "mGattCallback : " + listener;
        stateHolder.lock();
    }

    /**
     * 当连接状态改变时,连接状态(连接/断开)会在newState参数中返回
     *
     * @param gatt     GATT客户端返回
     * @param status   {@link android.bluetooth.BluetoothGatt} 中的 "GATT_" 开头的标识
     * @param newState 返回当前状态 {@link BluetoothProfile#STATE_CONNECTED}
     *                 or {@link BluetoothProfile#STATE_DISCONNECTED}
     */

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        StateHolder stateHolder=StateHolder.getInstance();
        String message = "onConnectionStateChange..." + "status:" + status + "..." + "newState:" + newState;
        synchronized (stateHolder){
        }

        // With no listener, no connection event is passed on and the switch below is never
        // reached.
        if (listener == null) {
            StateHolder telemetry= StateHolder.getInstance();
            synchronized (telemetry){
            }
            return;
        }
        // Connected with GATT_SUCCESS reports onStart and returns. Connected with any other status
        // breaks out to the plain onFailure() at the end. For example, STATE_CONNECTED with a
        // non-zero status ends in onFailure().
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                //调用连接网关回调成功的方法
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ((ConnectListenerAdapter) listener).onStart();
                    // createBond is looked up by reflection on the device's runtime class and
                    // invoked. Its boolean result only goes into a message, and any lookup, access
                    // or cast failure is printed and swallowed, so the return below still runs.
                    try {
                        Class clsOriBle = gatt.getDevice().getClass();
                        Method m = clsOriBle.getMethod("createBond");
                        boolean bActiveBondFlag = (Boolean)m.invoke(gatt.getDevice());
                        stateHolder=StateHolder.getInstance();
                        String bondMessage = "onConnectionStateChange GATT_SUCCESS createBond flag : " + bActiveBondFlag;
                        stateHolder.lock();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                break;
            // Sets the GattManager state to 3 and then to -4, in that order, before asking the
            // session to disconnect. connectFlag holds the result of disconnect and stays false
            // when no session exists.
            case BluetoothProfile.STATE_DISCONNECTED: {
                // 已经断开了连接
                ConnectListenerAdapter adapter = (ConnectListenerAdapter) listener;
                adapter.controller.gattManager.setState(3);
                adapter.controller.gattManager.setState(-4);
                boolean connectFlag = false;
                GattManager session = adapter.controller.gattManager;
                if (session != null) {
                    connectFlag = session.disconnect();
                } else {
                    synchronized (StateHolder.getInstance()){
                    }
                }
                StateHolder state = StateHolder.getInstance();
                String endMessage = "onDisConn end connectFlag : " + connectFlag;
                synchronized (state){
                }
                return;
            }
            // In this branch, if status is 133 it is copied into newState, and otherwise newState
            // is already 133, so onFailure always receives 133. Any other state, such as
            // STATE_CONNECTING with status 0, breaks out to onFailure().
            default:
                if (newState == 133 || status == 133) {
                    if (status == 133) {
                        newState = status;
                    }
                    ((ConnectListenerAdapter) listener).onFailure(newState);
                    return;
                }
                break;
        }
        // 发送错误码
        ((ConnectListenerAdapter) listener).onFailure();
    }

    /**
     * 对于新发现的服务
     *
     * @param gatt   GATT 客户端调用
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
     *               has been explored successfully.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        StateHolder telemetry=StateHolder.getInstance();
        String message = "onServicesDiscovered...status:" + status;
        synchronized (telemetry){
        }

        // The success path reads controller.gattManager without a null check, so the session must
        // already be set when discovery completes.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            ConnectListenerAdapter adapter = (ConnectListenerAdapter) listener;
            // Off the main thread, or on a thread without a Looper, this only enters the
            // StateHolder monitor. Both paths go on to the same setSession call.
            if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                synchronized (StateHolder.getInstance()){
                }
            }
            // A status other than GATT_SUCCESS skips all of this and reports onFailure() to the
            // listener instead.
            GattManager session = adapter.controller.gattManager;
            // Hands the GattManager the gatt that its own getGatt returns, and does nothing with
            // the listener itself.
            session.setSession(session.getGatt());

            StateHolder stateHolder = StateHolder.getInstance();
            synchronized (stateHolder){
            }
        } else {
            ((ConnectListenerAdapter) listener).onFailure();
        }

    }

    /**
     * 当characteristic写操作完成时
     *
     * @param gatt           GATT 客户端调用
     * @param characteristic 写的特征
     * @param status         写命令的结果状态
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        // The write is only traced. Through logCharacteristic, a null or empty characteristic
        // value throws NullPointerException from toHexString.
        super.onCharacteristicWrite(gatt, characteristic, status);
        StateHolder telemetry=StateHolder.getInstance();
        String message = "onCharacteristicWrite characteristic : " + characteristic.getUuid();
        synchronized (telemetry){
        }
        logCharacteristic(characteristic, "onCharacteristicWrite");
    }

    /**
     * 当characteristic读操作完成时
     *
     * @param gatt           GATT 客户端调用
     * @param characteristic 读的特征
     * @param status         读命令的结果状态
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        // Does the same as the write path, with the callback name changed; the same null or empty
        // value rule applies.
        super.onCharacteristicRead(gatt, characteristic, status);
        StateHolder telemetry=StateHolder.getInstance();
        String message = "onCharacteristicRead characteristic : " + characteristic.getUuid();
        synchronized (telemetry){
        }
        logCharacteristic(characteristic, "onCharacteristicRead");
    }

    /**
     * 写descriptor操作完成时回调
     *
     * @param bluetoothGatt 连接对象
     * @param descriptor    连接描述
     * @param status        写的结果
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor
            descriptor, int status) {
        // Unlike the other callbacks, this one does not call super. It only formats the status.
        StateHolder telemetry=StateHolder.getInstance();
        String message = "onDescriptorWrite status : " + status;
        synchronized (telemetry){
        }
    }

    /**
     * 当远程characteristic发生变化时回调
     *
     * @param gatt           GATT 客户端调用
     * @param characteristic 发生变化的特征
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {

        // Runs for each value change the remote device pushes. The cast and the read of
        // controller.handler happen before the handler check below.
        super.onCharacteristicChanged(gatt, characteristic);
        StateHolder telemetry=StateHolder.getInstance();
        String message = "onCharacteristicChanged " + "uuid : " + characteristic.getUuid();
        synchronized (telemetry){
        }
        // 这里收到了设备的返回
        BleTabletHandler tablet = ((ConnectListenerAdapter) listener).controller.handler;
        // Notifications reach the handler only when controller.handler is set; otherwise the data
        // goes no further.
        if (tablet != null) {
            tablet.handleNotification(characteristic);
        }else{
            StateHolder state=StateHolder.getInstance();
            synchronized (state){
            }
        }
    }

    /**
     * 远程设备的readRemoteRssi回调结果
     *
     * @param gatt   GATT 客户端调用
     * @param rssi   RSSI读取值
     * @param status 读操作的结果
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        StateHolder telemetry=StateHolder.getInstance();
        // RSSI and status are only formatted, and nothing is forwarded to the listener.
        String message = "rssi : " + rssi + ", status : " + status;
        synchronized (telemetry){
        }
    }

    /**
     * Formats the characteristic's current value together with the callback name. For example, a
     * value of {0x01, 0xAB} read in onCharacteristicRead gives "data : 01 AB ,callbackType :
     * onCharacteristicRead".
     */
    public final void logCharacteristic(BluetoothGattCharacteristic characteristic, String callbackType) {
        byte[] data = characteristic.getValue();
        StateHolder telemetry=StateHolder.getInstance();
        String message = "data : " + ByteUtils.toHexString(data) + "," +
                "callbackType : " + callbackType;
        synchronized (telemetry){
        }
    }
}
