/*
 * Stand-in for the Matter controller library's Android platform (the library is not served). It
 * holds the BLE transport the controller drives and records what the BLE layer hands to the
 * controller: write confirmations, subscription changes and received indications, and the
 * connection ids of the writes and subscription changes that failed.
 */
package chip.platform;

import com.calverex.sdk.matterlib.BleManagerInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidChipPlatform {
    private final BleManagerInterface bleManager;
    public final List<Integer> writeConfirmations = new CopyOnWriteArrayList<>();
    public final List<Integer> subscribeCompletes = new CopyOnWriteArrayList<>();
    public final List<Integer> unsubscribeCompletes = new CopyOnWriteArrayList<>();
    public final List<byte[]> indications = new CopyOnWriteArrayList<>();
    public final List<Integer> failures = new CopyOnWriteArrayList<>();

    public AndroidChipPlatform(BleManagerInterface bleManager) {
        this.bleManager = bleManager;
        bleManager.setAndroidChipPlatform(this);
    }

    public BleManagerInterface getBleManager() {
        return bleManager;
    }

    /**
     * In the library these four handlers are native calls into its own stack; here they only
     * record the event, ignore svcId and charId, and put every failed write or subscription change
     * in the one failures list.
     */
    public void handleWriteConfirmation(int connId, byte[] svcId, byte[] charId, boolean success) {
        if (success) {
            writeConfirmations.add(connId);
        } else {
            failures.add(connId);
        }
    }

    public void handleSubscribeComplete(int connId, byte[] svcId, byte[] charId, boolean success) {
        if (success) {
            subscribeCompletes.add(connId);
        } else {
            failures.add(connId);
        }
    }

    public void handleUnsubscribeComplete(int connId, byte[] svcId, byte[] charId, boolean success) {
        if (success) {
            unsubscribeCompletes.add(connId);
        } else {
            failures.add(connId);
        }
    }

    /**
     * Unlike the other handlers, this one keeps only the data, so the connId of an indication is
     * not recorded.
     */
    public void handleIndicationReceived(int connId, byte[] svcId, byte[] charId, byte[] data) {
        indications.add(data);
    }
}
