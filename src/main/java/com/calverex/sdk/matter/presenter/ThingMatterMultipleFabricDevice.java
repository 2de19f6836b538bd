/*
 * Manages the fabrics of one Matter device, identified by the devId given to the constructor. It
 * can fetch a setup passcode from the cloud, build a QR string, read fabric counts, the Wi-Fi SSID
 * and the subjects in the access control list, open or revoke commissioning windows, and remove
 * fabrics. Some operations talk straight to the device's clusters through MatterClusterProvider,
 * and only once the device is discovered and cached. Others publish commands through a chain of
 * LAN, MQTT and Matter pipeline tasks, which is built anew for each call from the device's
 * communication modes. Each operation keeps its caller's callback in a field of its own and clears
 * that field after the first result, so calling the same operation again before it finishes
 * replaces the target. The enhanced-commissioning flow runs through three methods that share
 * mMultipleFabricCallback and mForceRefresh, and queryAttributeBasicInfo shares currentIndex and
 * attributesJsonArray across its chained reads.
 */
package com.calverex.sdk.matter.presenter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipStructs;
import chip.devicecontroller.OpenCommissioningCallback;
import chip.setuppayload.DiscoveryCapability;
import chip.setuppayload.OptionalQRCodeInfo;
import chip.setuppayload.SetupPayload;
import chip.setuppayload.SetupPayloadParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.presenter.pipeline.MatterCommandUtils;
import com.calverex.sdk.matter.presenter.pipeline.bean.MatterFabricAttributeBean;
import com.calverex.sdk.matterlib.BaseMatterDevice;
import com.calverex.sdk.matterlib.LanPipelineTask;
import com.calverex.sdk.matterlib.MatterCloudApi;
import com.calverex.sdk.matterlib.MatterClusterProvider;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.sdk.matterlib.MatterPipelineTask;
import com.calverex.sdk.matterlib.MatterSdkManager;
import com.calverex.sdk.matterlib.MqttPipelineTask;
import com.calverex.sdk.matterlib.PipelineTask;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.api.IThingMultipleFabricCallback;
import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every operation is keyed by devId, which is passed up to BaseMatterDevice by the constructor.
 * The callback fields below make instances stateful, so overlapping calls of the same operation on
 * one instance share one stored callback.
 */
public class ThingMatterMultipleFabricDevice extends BaseMatterDevice implements IThingMatterMultipleFabricDevice {
    private static final String TAG = "ThingMatterMultipleFabricDevice";
    /**
     * Target for getMultipleFabricPasscode results. It is set when a call starts and reset to null
     * after the first success or error. The null checks before each report keep it from firing
     * twice.
     */
    private IThingDataCallback<IThingMatterMultipleFabricDevice.MultipleFabricPasscode> mPasscodeDataCallback;
    /**
     * Target for readSupportedFabrics. It follows the same rule: set when the call starts, cleared
     * after the first report.
     */
    private IThingDataCallback<Integer> mReadSupportedFabricsDataCallback;
    /**
     * Target for readCommissionedFabrics, cleared after its first success or error.
     */
    private IThingDataCallback<Integer> mReadCommissionedFabricsDataCallback;
    /**
     * Target for revokeCommissioningCommand. It receives onSuccess(null) both when a revoke
     * command succeeds and when the window status makes the command unnecessary.
     */
    private IThingDataCallback<Void> mRevokeCommissioningDataCallback;
    /**
     * Target for readAccessControlSubjects. It receives the flattened list of subject ids from
     * every ACL entry.
     */
    private IThingDataCallback<List<Long>> mReadACLDataCallback;
    /**
     * Target for the cluster-based sendEnhancedCommissioningCommand overload, which reports the QR
     * code and manual pairing code from the controller.
     */
    private IThingDataCallback<IThingMatterMultipleFabricDevice.SetupCodePayload> mEnhancedCommissioningDataCallback;
    /**
     * Target for queryAttributeBasicInfo. processResult fires it once, after the last grouped read
     * completes.
     */
    private IThingDataCallback<ThingMatterAttributeBasicInfo> mQueryBaseAttributes;
    /**
     * Target for getWifiDeviceSsid. It is used for most error reports, but the SSID itself is sent
     * through the callback parameter.
     */
    private IThingDataCallback<String> mDeviceSsidCallback;
    /**
     * Target for readFabrics. It receives the fabric list parsed from the pipeline reply.
     */
    private IThingDataCallback<List<OperationalFabricInfo>> mReadFabricsDataCallback;
    /**
     * Shared by sendEnhancedCommissioningCommand(boolean, ...), generateQrCode and
     * openCommissioningWindow. onNetworkInfo leaves it set, while onSuccess and onError clear it,
     * so the same caller can see onNetworkInfo followed by one final result.
     */
    private IThingMultipleFabricCallback mMultipleFabricCallback;
    /**
     * Target for removeFabric. It receives 0 on success and 3056 for every failure path.
     */
    private IThingDataCallback<Integer> mRemoveFabricDataCallback;
    /**
     * Accumulates the "attributes" entries from each grouped read in queryAttributeBasicInfo. The
     * field is final and is reused by every query, being cleared only when a new query starts.
     */
    private final JSONArray attributesJsonArray = new JSONArray();
    /**
     * Index of the next group for publishNextCommandInPipeline to send. Because it is an instance
     * field, two basic-info queries running at once would advance the same counter.
     */
    private int currentIndex = 0;
    /**
     * Remembers the forceRefresh flag of the enhanced-commissioning call. The callback that fires
     * after the close-window command can then pass it on to generateQrCode.
     */
    private boolean mForceRefresh;
    /**
     * Command name passed with every pipeline publish in this class. The content map decides which
     * operation the device performs.
     */
    public static final String MATTER_COMMAND = "matter_command";

    /**
     * Stores devId through the superclass. No device lookup or connection happens until an
     * operation is called.
     */
    public ThingMatterMultipleFabricDevice(String devId) {
        super(devId);
    }

    @Override
    public void getMultipleFabricPasscode(IThingDataCallback<MultipleFabricPasscode> callback) {
        // Lets the cloud return its current passcode instead of forcing a fresh one.
        getMultipleFabricPasscode(false, callback);
    }

    @Override
    public void getMultipleFabricPasscodeForceRefresh(
            IThingDataCallback<MultipleFabricPasscode> callback) {
        // Same flow as getMultipleFabricPasscode, but it asks the cloud to regenerate the
        // passcode.
        getMultipleFabricPasscode(true, callback);
    }

    /**
     * Requests a passcode from the cloud first. If the device is discovered and cached, it then
     * reads the vendor ID and then the product ID from the Basic Information cluster, writing both
     * into the returned passcode object. Error codes: cloud errors pass through with their own
     * code, 3027 means not discovered, 3028 means no cached bean, 3036 means the cluster is null,
     * and 3037 means either attribute read failed.
     */
    private void getMultipleFabricPasscode(boolean forceRefresh,
                                           IThingDataCallback<IThingMatterMultipleFabricDevice.MultipleFabricPasscode> callback) {
        // Inner callbacks report through this field, not through the parameter. A second call made
        // while the first is in flight therefore receives the first call's result, and the stored
        // callback is then cleared.
        mPasscodeDataCallback = callback;
        L.i(TAG, "getMultipleFabricPasscode start: forceRefresh： " + forceRefresh);
        MatterCloudApi matterCloudApi = new MatterCloudApi();
        matterCloudApi.requestMultipleFabricPasscode(devId, forceRefresh, new IThingDataCallback<MultipleFabricPasscode>() {
            @Override
            public void onSuccess(MultipleFabricPasscode passcode) {
                // The discovery check runs only after the cloud succeeds. For an undiscovered
                // device, a cloud failure is therefore reported with the cloud's code instead of
                // 3027.
                if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
                    ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
                    if (matterDeviceBean != null) {
                        // Fabric and node ids from the cache select which controller and node the
                        // cluster is obtained for.
                        MatterClusterProvider.INSTANCE.getBasicInformationCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new MatterClusterProvider.ClusterCallback<ChipClusters.BasicInformationCluster>() {
                            @Override
                            public void onClusterReady(@Nullable ChipClusters.BasicInformationCluster basicCluster) {
                                // The provider hands back null when it cannot supply the cluster,
                                // and this is reported as a connection failure with code 3036.
                                if (basicCluster != null) {
                                    basicCluster.readVendorIDAttribute(new ChipClusters.IntegerAttributeCallback() {
                                        @Override
                                        public void onSuccess(int vendorId) {
                                            // vendorId is written before the product ID read
                                            // starts. Nesting the product read inside this
                                            // callback makes the two reads strictly sequential,
                                            // and the caller only sees the passcode once both
                                            // fields are filled.
                                            passcode.vendorId = vendorId;
                                            basicCluster.readProductIDAttribute(new ChipClusters.IntegerAttributeCallback() {
                                                @Override
                                                public void onSuccess(int productId) {
                                                    passcode.pid = productId;

                                                    L.i(TAG, "getMultipleFabricPasscode onSuccess: " + passcode);
                                                    // Reached only after both reads succeed. The
                                                    // passcode delivered carries the cloud's pin,
                                                    // discriminator and version with the device's own
                                                    // vendor and product IDs.
                                                    if (mPasscodeDataCallback != null) {
                                                        mPasscodeDataCallback.onSuccess(passcode);
                                                        mPasscodeDataCallback = null;
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    L.e(TAG, "getMultipleFabricPasscode readProductIDAttribute onError: ", e);
                                                    if (mPasscodeDataCallback != null) {
                                                        mPasscodeDataCallback.onError("3037", "read product id failed." + e);
                                                        mPasscodeDataCallback = null;
                                                    }
                                                }

                                            });
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            L.e(TAG, "getMultipleFabricPasscode readVendorIDAttribute onError: ", e);
                                            if (mPasscodeDataCallback != null) {
                                                mPasscodeDataCallback.onError("3037", "read vendor id failed." + e);
                                                mPasscodeDataCallback = null;
                                            }
                                        }
                                    });

                                } else {
                                    L.e(TAG, "getMultipleFabricPasscode onConnectionFailure");
                                    if (mPasscodeDataCallback != null) {
                                        mPasscodeDataCallback.onError("3036", "Connect failed.");
                                        mPasscodeDataCallback = null;
                                    }
                                }
                            }
                        });
                    } else {
                        if (mPasscodeDataCallback != null) {
                            mPasscodeDataCallback.onError("3028", "Matter device uninitialized or be removed");
                            mPasscodeDataCallback = null;
                        }
                    }
                } else {
                    if (mPasscodeDataCallback != null) {
                        mPasscodeDataCallback.onError("3027", "The device is not connected to the matter network.");
                        mPasscodeDataCallback = null;
                    }
                }
            }

            @Override
            public void onError(String code, String error) {
                // A cloud error is forwarded with the code and message the cloud returned,
                // unchanged.
                L.i(TAG, "getMultipleFabricPasscode onError： " + error);
                if (mPasscodeDataCallback != null) {
                    mPasscodeDataCallback.onError(code, error);
                    mPasscodeDataCallback = null;
                }
            }
        });
    }

    /**
     * Builds a setup payload from the passcode's vendor ID, product ID, version, pin and
     * discriminator, adds one optional string field holding devId, and encodes it with the CHIP
     * SetupPayloadParser. Only SetupPayloadException is caught; in that case an empty string is
     * returned.
     */
    @Override
    public String generateQrCodeStr(MultipleFabricPasscode passcode) {
        String qrCodeContent = "";
        try {
            SetupPayload setupPayload = new SetupPayload();
            setupPayload.vendorId = passcode.vendorId;
            setupPayload.productId = passcode.pid;
            setupPayload.version = passcode.version;
            setupPayload.commissioningFlow = 0;
            HashSet<DiscoveryCapability> discoveryCapabilities = new HashSet<>();
            // Only the on-network discovery capability is put in the set.
            discoveryCapabilities.add(DiscoveryCapability.ON_NETWORK);
            setupPayload.discoveryCapabilities = discoveryCapabilities;
            setupPayload.setupPinCode = passcode.passcode;
            setupPayload.discriminator = passcode.discriminator;
            // Vendor-specific optional field carrying the device id
            OptionalQRCodeInfo optionalQRCodeInfo = new OptionalQRCodeInfo();
            // The tag value is used as given. It marks the optional string entry that carries
            // devId in the encoded QR data.
            optionalQRCodeInfo.tag = 0xE9;
            optionalQRCodeInfo.data = devId;
            optionalQRCodeInfo.type = OptionalQRCodeInfo.OptionalQRCodeInfoType.TYPE_STRING;
            setupPayload.addOptionalQRCodeInfo(optionalQRCodeInfo);
            SetupPayloadParser setupPayloadParser = new SetupPayloadParser();
            // If encoding throws, qrCodeContent keeps its initial empty value, so callers get ""
            // rather than an exception.
            qrCodeContent = setupPayloadParser.getQrCodeFromPayload(setupPayload);
        } catch (SetupPayloadParser.SetupPayloadException e) {
            e.printStackTrace();
        }
        return qrCodeContent;
    }

    /**
     * For a discovered, cached device, reads the Network Commissioning cluster's feature map. Only
     * when it equals 1 does it read the networks list and return the first network's ID decoded as
     * a string. Errors: 3027 not discovered, 3028 no cached bean or null cluster, 3036 for any
     * other feature-map value, 3037 for read failures or an empty list.
     */
    @Override
    public void getWifiDeviceSsid(IThingDataCallback<String> callback) {
        this.mDeviceSsidCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                MatterClusterProvider.INSTANCE.getNetworkCommissioningCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new MatterClusterProvider.ClusterCallback<ChipClusters.NetworkCommissioningCluster>() {
                    @Override
                    public void onClusterReady(@Nullable ChipClusters.NetworkCommissioningCluster networkCommissioningCluster) {
                        if (networkCommissioningCluster != null) {
                            networkCommissioningCluster.readFeatureMapAttribute(new ChipClusters.LongAttributeCallback() {
                                @Override
                                public void onSuccess(long featureMap) {
                                    // The test is exact equality, not a bit test. For example, a
                                    // feature map of 1 proceeds, while 0 or 3 falls to the else
                                    // branch and reports 3036.
                                    if (featureMap == 1)
                                        networkCommissioningCluster.readNetworksAttribute(new ChipClusters.NetworkCommissioningCluster.NetworksAttributeCallback() {
                                            @Override
                                            public void onSuccess(List<ChipStructs.NetworkCommissioningClusterNetworkInfo> networkInfos) {
                                                L.i(TAG, "getWifiDeviceSsid readNetworksAttribute onSuccess: " + networkInfos);
                                                // A null or empty networks list is reported as 3037
                                                // instead of indexing into it.
                                                if (networkInfos == null || networkInfos.isEmpty()) {
                                                    if (mDeviceSsidCallback != null) {
                                                        mDeviceSsidCallback.onError("3037", "networks attribute is empty.");
                                                        mDeviceSsidCallback = null;
                                                    }
                                                    return;
                                                }
                                                // Only the first network entry is used. Its
                                                // networkID bytes are decoded with the platform
                                                // default charset.
                                                String ssid = new String(networkInfos.get(0).networkID);
                                                // The SSID is delivered through the method
                                                // parameter, and mDeviceSsidCallback is not reset on
                                                // this path.
                                                callback.onSuccess(ssid);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                L.e(TAG, "getWifiDeviceSsid readNetworksAttribute onError: ", e);
                                                if (mDeviceSsidCallback != null) {
                                                    mDeviceSsidCallback.onError("3037", "read networks attribute failed." + e);
                                                    mDeviceSsidCallback = null;
                                                }
                                            }

                                        });
                                    else {
                                        L.e(TAG, "getWifiDeviceSsid onConnectionFailure");
                                        if (mDeviceSsidCallback != null) {
                                            mDeviceSsidCallback.onError("3036", "Connect failed.");
                                            mDeviceSsidCallback = null;
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    L.e(TAG, "getWifiDeviceSsid readFeatureMapAttribute onError: ", e);

                                    // A feature-map read failure is reported through the method
                                    // parameter, guarded by its own null check, and gives 3037.
                                    if (callback != null) {
                                        callback.onError("3037", "read featureMap attribute attribute failed." + e);
                                    }
                                }
                            });
                        } else {
                            // A null cluster is reported with 3028 in this method.
                            if (mDeviceSsidCallback != null) {
                                mDeviceSsidCallback.onError("3028", "Matter device uninitialized or be removed");
                                mDeviceSsidCallback = null;
                            }
                        }
                    }
                });
            } else {
                if (mDeviceSsidCallback != null) {
                    mDeviceSsidCallback.onError("3028", "Matter device uninitialized or be removed");
                    mDeviceSsidCallback = null;
                }
            }
        } else {
            if (mDeviceSsidCallback != null) {
                mDeviceSsidCallback.onError("3027", "The device is not connected to the matter network.");
                mDeviceSsidCallback = null;
            }
        }
    }

    /**
     * Reads the device's basic information attributes through the pipeline in several grouped read
     * commands. The entries from all groups are merged, and processResult reports them once after
     * the last group is done.
     */
    @Override
    public void queryAttributeBasicInfo(IThingDataCallback<ThingMatterAttributeBasicInfo> callback) {
        this.mQueryBaseAttributes = callback;
        MatterCommandUtils commandUtils = MatterCommandUtils.INSTANCE;
        // Supplies the full list of basic-info attribute descriptors that the grouped reads will
        // request.
        JSONArray basicInfoData = commandUtils.getBasicInfoData();
        // The basic-info entries are grouped with a size of 5 per read command. currentIndex and
        // the gathered attributes are reset here so the chain starts from the first group.
        List<JSONArray> jsonArrayList = commandUtils.groupJSONArray(basicInfoData, 5);
        currentIndex = 0;
        attributesJsonArray.clear();
        // Starts the chain. Each later group is sent from the callback of the previous one, so
        // only one read is in flight at a time.
        publishNextCommandInPipeline(jsonArrayList);
    }

    /**
     * Sends the group at currentIndex and advances the index; both the success and the error
     * callback call this method again. For example, with three groups it publishes groups 0, 1 and
     * 2, and on the fourth call currentIndex is 3, so processResult runs. An empty group list goes
     * straight to processResult with no reads.
     */
    private void publishNextCommandInPipeline(List<JSONArray> jsonArrayList) {
        // End of the chain. processResult reads whatever attributesJsonArray holds at this point.
        if (currentIndex >= jsonArrayList.size()) {
            processResult();
            return;
        }

        JSONArray jsonArray = jsonArrayList.get(currentIndex);
        // The index advances before the publish, so a callback that re-enters this method, even
        // synchronously, picks the next group rather than the same one.
        currentIndex++;

        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.createReadCommand(jsonArray), new IThingDataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The finally block makes the chain advance even when parsing throws, for example
                // when the reply has no "data" object. That group's attributes are then lost, and
                // the exception propagates after the next publish has started.
                try {
                    L.w(TAG, "base_attributes result: " + result);
                    JSONObject object = JSON.parseObject(result);
                    JSONObject jsonObject = object.getJSONObject("data");
                    L.w(TAG, "base_attributes: " + jsonObject);
                    JSONArray attributes = jsonObject.getJSONArray("attributes");
                    // Entries from every group are appended in the order the replies arrive, into
                    // the shared array.
                    attributesJsonArray.addAll(attributes);
                } finally {
                    publishNextCommandInPipeline(jsonArrayList);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // A failed group is skipped without recording anything. The final result is then
                // built from the groups that did answer.
                publishNextCommandInPipeline(jsonArrayList);
            }
        });
    }

    /**
     * Builds the result from every attribute collected by the read chain, and reports a null from
     * wrapBaseAttributes as 3037. The callback is cleared after use so it fires at most once.
     */
    private void processResult() {
        // wrapBaseAttributes sees the merged entries of all successful groups. If every group
        // failed, it receives an empty array.
        ThingMatterAttributeBasicInfo attributeBasicInfo =
                MatterCommandUtils.INSTANCE.wrapBaseAttributes(attributesJsonArray);

        // If the stored callback was already cleared, the built result is discarded.
        if (mQueryBaseAttributes != null) {
            if (attributeBasicInfo == null) {
                L.w(TAG, "The read basic info fail.");
                mQueryBaseAttributes.onError("3037", "The read basic info fail.");
                mQueryBaseAttributes = null;
            } else {
                mQueryBaseAttributes.onSuccess(attributeBasicInfo);
                mQueryBaseAttributes = null;
            }
        }
    }

    /**
     * Subscribes to the commissioned fabrics count on the Operational Credentials cluster of the
     * given fabric and node. Reports and errors are only logged. Nothing is stored or forwarded,
     * and a null cluster is ignored silently.
     */
    private void registerCommissionedFabricListener(long fabricId, long nodeId, long devicePointer) {
        MatterClusterProvider.INSTANCE.getOperationalCredentialsCluster(fabricId, nodeId, new MatterClusterProvider.ClusterCallback<ChipClusters.OperationalCredentialsCluster>() {
            @Override
            public void onClusterReady(@Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
                if (operationalCredentialsCluster != null) {
                    operationalCredentialsCluster.subscribeCommissionedFabricsAttribute(new ChipClusters.IntegerAttributeCallback() {
                        @Override
                        public void onSuccess(int commissionedFabrics) {
                            L.i(TAG, "Commissioned fabric count: " + commissionedFabrics);
                        }

                        @Override
                        public void onError(Exception error) {
                            L.i(TAG, "Commissioned fabric onError: ", error);
                        }
                    }, 1, 300);
                }
            }
        });
    }

    /**
     * For a discovered, cached device, reads the Administrator Commissioning window status. A
     * non-zero status sends revokeCommissioning, while a status of 0 reports success without
     * sending anything. Errors: 3027 not discovered, 3028 no cached bean, 3036 null cluster, 3037
     * status read failed, 3038 revoke failed.
     */
    @Override
    public void revokeCommissioningCommand(IThingDataCallback<Void> callback) {
        this.mRevokeCommissioningDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                MatterClusterProvider.INSTANCE.getAdministratorCommissioningCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new MatterClusterProvider.ClusterCallback<ChipClusters.AdministratorCommissioningCluster>() {
                    @Override
                    public void onClusterReady(@Nullable ChipClusters.AdministratorCommissioningCluster administratorCommissioningCluster) {
                        if (administratorCommissioningCluster != null) {
                            administratorCommissioningCluster.readWindowStatusAttribute(new ChipClusters.IntegerAttributeCallback() {
                                @Override
                                public void onSuccess(int status) {
                                    L.i(TAG, "revokeCommissioningCommand readWindowStatusAttribute: status=" + status);
                                    // Any non-zero status value is treated the same way: the
                                    // revoke command is sent.
                                    if (status != 0) {
                                        administratorCommissioningCluster.revokeCommissioning(new ChipClusters.DefaultClusterCallback() {
                                            @Override
                                            public void onSuccess() {
                                                L.i(TAG, "revokeCommissioningCommand onSuccess");
                                                if (mRevokeCommissioningDataCallback != null) {
                                                    mRevokeCommissioningDataCallback.onSuccess(null);
                                                    mRevokeCommissioningDataCallback = null;
                                                }
                                            }

                                            @Override
                                            public void onError(Exception error) {
                                                L.e(TAG, "revokeCommissioningCommand onError: ", error);
                                                if (mRevokeCommissioningDataCallback != null) {
                                                    mRevokeCommissioningDataCallback.onError("3038", "revokeCommissioning: " + error);
                                                    mRevokeCommissioningDataCallback = null;
                                                }
                                            }
                                        }, 10000);
                                    } else {
                                        if (mRevokeCommissioningDataCallback != null) {
                                            // The status-0 branch gives the caller the same
                                            // onSuccess(null) as a successful revoke, so the two
                                            // cases cannot be told apart.
                                            mRevokeCommissioningDataCallback.onSuccess(null);
                                            mRevokeCommissioningDataCallback = null;
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    L.e(TAG, "revokeCommissioningCommand readWindowStatusAttribute onError: ", e);
                                    if (mRevokeCommissioningDataCallback != null) {
                                        mRevokeCommissioningDataCallback.onError("3037", "readWindowStatusAttribute: " + e);
                                        mRevokeCommissioningDataCallback = null;
                                    }
                                }
                            });
                        } else {
                            L.e(TAG, "revokeCommissioningCommand onConnectionFailure");
                            if (mRevokeCommissioningDataCallback != null) {
                                mRevokeCommissioningDataCallback.onError("3036", "Connect failed.");
                                mRevokeCommissioningDataCallback = null;
                            }
                        }
                    }
                });
            } else {
                if (mRevokeCommissioningDataCallback != null) {
                    mRevokeCommissioningDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mRevokeCommissioningDataCallback = null;
                }
            }
        } else {
            if (mRevokeCommissioningDataCallback != null) {
                mRevokeCommissioningDataCallback.onError("3027", "The device is not connected to the matter network.");
                mRevokeCommissioningDataCallback = null;
            }
        }
    }

    /**
     * Reads the Operational Credentials supported-fabrics attribute and returns it as an Integer.
     * It uses the same discovery, cache and cluster checks and codes as the other cluster reads; a
     * read error gives 3037 with the exception's toString as message.
     */
    @Override
    public void readSupportedFabrics(IThingDataCallback<Integer> callback) {
        this.mReadSupportedFabricsDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                MatterClusterProvider.INSTANCE.getOperationalCredentialsCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new MatterClusterProvider.ClusterCallback<ChipClusters.OperationalCredentialsCluster>() {
                    @Override
                    public void onClusterReady(@Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
                        if (operationalCredentialsCluster != null) {
                            operationalCredentialsCluster.readSupportedFabricsAttribute(new ChipClusters.IntegerAttributeCallback() {
                                @Override
                                public void onSuccess(int supportedFabrics) {
                                    L.i(TAG, "readSupportedFabrics: " + supportedFabrics);
                                    if (mReadSupportedFabricsDataCallback != null) {
                                        mReadSupportedFabricsDataCallback.onSuccess(supportedFabrics);
                                        mReadSupportedFabricsDataCallback = null;
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    L.e(TAG, "readSupportedFabrics onError: ", error);
                                    if (mReadSupportedFabricsDataCallback != null) {
                                        mReadSupportedFabricsDataCallback.onError("3037", error.toString());
                                        mReadSupportedFabricsDataCallback = null;
                                    }
                                }
                            });
                        } else {
                            L.e(TAG, "readSupportedFabrics onConnectionFailure");
                            if (mReadSupportedFabricsDataCallback != null) {
                                mReadSupportedFabricsDataCallback.onError("3036", "Connect failed.");
                                mReadSupportedFabricsDataCallback = null;
                            }
                        }
                    }
                });
            } else {
                if (mReadSupportedFabricsDataCallback != null) {
                    mReadSupportedFabricsDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mReadSupportedFabricsDataCallback = null;
                }
            }
        } else {
            if (mReadSupportedFabricsDataCallback != null) {
                mReadSupportedFabricsDataCallback.onError("3027", "The device is not connected to the matter network.");
                mReadSupportedFabricsDataCallback = null;
            }
        }
    }

    /**
     * Reads the Operational Credentials commissioned-fabrics attribute. It has the same guard
     * chain and error codes as readSupportedFabrics, and only the attribute read differs.
     */
    @Override
    public void readCommissionedFabrics(IThingDataCallback<Integer> callback) {
        this.mReadCommissionedFabricsDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                MatterClusterProvider.INSTANCE.getOperationalCredentialsCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new MatterClusterProvider.ClusterCallback<ChipClusters.OperationalCredentialsCluster>() {
                    @Override
                    public void onClusterReady(@Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
                        if (operationalCredentialsCluster != null) {
                            operationalCredentialsCluster.readCommissionedFabricsAttribute(new ChipClusters.IntegerAttributeCallback() {
                                @Override
                                public void onSuccess(int commissionedFabrics) {
                                    L.i(TAG, "readCommissionedFabrics: " + commissionedFabrics);
                                    if (mReadCommissionedFabricsDataCallback != null) {
                                        mReadCommissionedFabricsDataCallback.onSuccess(commissionedFabrics);
                                        mReadCommissionedFabricsDataCallback = null;
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    L.e(TAG, "readCommissionedFabrics onError: ", error);
                                    if (mReadCommissionedFabricsDataCallback != null) {
                                        mReadCommissionedFabricsDataCallback.onError("3037", error.toString());
                                        mReadCommissionedFabricsDataCallback = null;
                                    }
                                }
                            });
                        } else {
                            L.e(TAG, "readCommissionedFabrics onConnectionFailure");
                            if (mReadCommissionedFabricsDataCallback != null) {
                                mReadCommissionedFabricsDataCallback.onError("3036", "Connect failed.");
                                mReadCommissionedFabricsDataCallback = null;
                            }
                        }
                    }
                });
            } else {
                if (mReadCommissionedFabricsDataCallback != null) {
                    mReadCommissionedFabricsDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mReadCommissionedFabricsDataCallback = null;
                }
            }
        } else {
            if (mReadCommissionedFabricsDataCallback != null) {
                mReadCommissionedFabricsDataCallback.onError("3027", "The device is not connected to the matter network.");
                mReadCommissionedFabricsDataCallback = null;
            }
        }
    }

    /**
     * Reads the Access Control cluster's ACL attribute and flattens the subjects of every entry
     * into one list of longs. Guard failures use 3027, 3028 and 3036, and a read failure uses
     * 3037.
     */
    @Override
    public void readAccessControlSubjects(IThingDataCallback<List<Long>> callback) {
        this.mReadACLDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                MatterClusterProvider.INSTANCE.getAccessControlCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new MatterClusterProvider.ClusterCallback<ChipClusters.AccessControlCluster>() {
                    @Override
                    public void onClusterReady(@Nullable ChipClusters.AccessControlCluster accessControlCluster) {
                        if (accessControlCluster != null) {
                            accessControlCluster.readAclAttribute(new ChipClusters.AccessControlCluster.AclAttributeCallback() {
                                @Override
                                public void onSuccess(List<ChipStructs.AccessControlClusterAccessControlEntryStruct> entryStructList) {
                                    L.i(TAG, "readAccessControlSubjects : " + entryStructList);
                                    // The list is built only while a callback is still waiting, so
                                    // a result that arrives after the callback was cleared is
                                    // dropped without work.
                                    if (mReadACLDataCallback != null) {
                                        List<Long> subjectIds = new ArrayList<>();
                                        // A null or empty ACL gives an empty list on the success
                                        // path, not an error.
                                        if (entryStructList != null && !entryStructList.isEmpty()) {
                                            for (ChipStructs.AccessControlClusterAccessControlEntryStruct entryStruct : entryStructList) {
                                                if (entryStruct.subjects != null) {
                                                    for (Object subject : entryStruct.subjects) {
                                                        // Only Integer and Long subjects are kept; other
                                                        // types are skipped. Parsing String.valueOf widens
                                                        // Integer, so subjects [5, 9L] become [5L, 9L].
                                                        // Duplicates across entries are kept.
                                                        if (subject instanceof Long || subject instanceof Integer) {
                                                            subjectIds.add(Long.parseLong(String.valueOf(subject)));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        mReadACLDataCallback.onSuccess(subjectIds);
                                        mReadACLDataCallback = null;
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    L.e(TAG, "readAccessControlSubjects onError: ", error);
                                    if (mReadACLDataCallback != null) {
                                        mReadACLDataCallback.onError("3037", error.toString());
                                        mReadACLDataCallback = null;
                                    }
                                }
                            });
                        } else {
                            L.e(TAG, "readAccessControlSubjects onConnectionFailure");
                            if (mReadACLDataCallback != null) {
                                mReadACLDataCallback.onError("3036", "Connect failed.");
                                mReadACLDataCallback = null;
                            }
                        }
                    }
                });
            } else {
                if (mReadACLDataCallback != null) {
                    mReadACLDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mReadACLDataCallback = null;
                }
            }
        } else {
            if (mReadACLDataCallback != null) {
                mReadACLDataCallback.onError("3027", "The device is not connected to the matter network.");
                mReadACLDataCallback = null;
            }
        }
    }

    /**
     * Opens an enhanced commissioning window directly through the CHIP device controller. It uses
     * the passcode's duration, iteration count, discriminator and pin, and returns the QR code and
     * manual pairing code the controller produces. Errors: 3027 not discovered, 3028 no cached
     * bean or no controller, 3036 connection failure with the library's message, 3999 when opening
     * the window fails.
     */
    @Override
    public void sendEnhancedCommissioningCommand(MultipleFabricPasscode passcode, IThingDataCallback<SetupCodePayload> callback) {
        this.mEnhancedCommissioningDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean == null) {
                if (mEnhancedCommissioningDataCallback != null) {
                    mEnhancedCommissioningDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mEnhancedCommissioningDataCallback = null;
                }
                return;
            }
            // The fabric id is captured here so the device connection and the controller lookup
            // inside the callback use the same fabric.
            long fabricId = matterDeviceBean.getFabricId();
            ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(fabricId, matterDeviceBean.getNodeId(), new ConnectedDeviceCallback() {
                @Override
                public void onDeviceConnected(long devicePointer) {
                    // The controller is looked up only after a live device pointer exists. A null
                    // controller for this fabric is reported as 3028.
                    ChipDeviceController chipDeviceController = MatterSdkManager.getInstance().getDeviceController(fabricId);
                    if (chipDeviceController != null) {
                        // The device pointer from the connect callback identifies the session the
                        // pairing window is opened on.
                        chipDeviceController.openPairingWindowWithPINCallback(devicePointer, passcode.duration, passcode.iteration, passcode.discriminator, passcode.passcode, new OpenCommissioningCallback() {
                            @Override
                            public void onSuccess(long deviceId, String manualPairingCode, String qrCode) {
                                L.i(TAG, "sendEnhancedCommissioningCommand : qrCode=" + qrCode + " manualPairingCode=" + manualPairingCode);
                                if (mEnhancedCommissioningDataCallback != null) {
                                    mEnhancedCommissioningDataCallback.onSuccess(new SetupCodePayload(qrCode, manualPairingCode));
                                    mEnhancedCommissioningDataCallback = null;
                                }
                            }

                            @Override
                            public void onError(int status, long deviceId) {
                                L.e(TAG, "sendEnhancedCommissioningCommand onError: " + status);
                                if (mEnhancedCommissioningDataCallback != null) {
                                    // The numeric status from the library is appended to the
                                    // message, while the reported code is always 3999.
                                    mEnhancedCommissioningDataCallback.onError("3999", "open pairing window failed: " + status);
                                    mEnhancedCommissioningDataCallback = null;
                                }
                            }
                        });
                    } else {
                        if (mEnhancedCommissioningDataCallback != null) {
                            mEnhancedCommissioningDataCallback.onError("3028", "Matter device controller uninitialized.");
                            mEnhancedCommissioningDataCallback = null;
                        }
                    }
                }

                @Override
                public void onConnectionFailure(long nodeId, String errorMessage) {
                    L.e(TAG, "sendEnhancedCommissioningCommand onConnectionFailure: " + errorMessage);
                    if (mEnhancedCommissioningDataCallback != null) {
                        mEnhancedCommissioningDataCallback.onError("3036", errorMessage);
                        mEnhancedCommissioningDataCallback = null;
                    }
                }
            });
        } else {
            if (mEnhancedCommissioningDataCallback != null) {
                mEnhancedCommissioningDataCallback.onError("3027", "The device is not connected to the matter network.");
                mEnhancedCommissioningDataCallback = null;
            }
        }
    }

    /**
     * Opens a commissioning window through the pipeline. It reads the enhanced-commissioning
     * attributes, checks that a free fabric slot exists and may send the close-window command;
     * generateQrCode then fetches a passcode and fabric info, and openCommissioningWindow sends
     * the open command. Errors along the way: 3037 read or parse failure, 3059 no free fabric,
     * 3058 close-window failure, plus the codes of the later steps.
     */
    @Override
    public void sendEnhancedCommissioningCommand(boolean forceRefresh, IThingMultipleFabricCallback callback) {
        this.mMultipleFabricCallback = callback;
        this.mForceRefresh = forceRefresh;
        IThingDataCallback<String> resultCallback =
                new IThingDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // An empty reply goes through this callback's own onError, so the caller
                        // sees 3037 with the message "result is empty".
                        if (TextUtils.isEmpty(result)) {
                            L.w(TAG, "sendEnhancedCommissioningCommand result is empty");
                            onError("3037", "result is empty");
                            return;
                        }
                        L.w(TAG, "publishCommand result: " + result);
                        MatterFabricAttributeBean fabricAttributeBean =
                                MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);

                        // parseAttributesCommand returning null means the reply held no usable
                        // attributes, and this is also reported as 3037.
                        if (fabricAttributeBean == null) {
                            onError("3037", "no attributes in result: " + result);
                            return;
                        }


                        // For a multi-mode device, the SSID is reported before the capacity check.
                        // The callback stays set, so the same caller can still get onSuccess or
                        // onError afterwards.
                        if (fabricAttributeBean.isMultiModeDev() && mMultipleFabricCallback != null) {
                            mMultipleFabricCallback.onNetworkInfo(fabricAttributeBean.getSsidName());
                        }

                        int supportedFabrics =
                                fabricAttributeBean.getSupportedFabrics();

                        // A free slot is required. For example, 5 supported with 3 used proceeds,
                        // while 5 supported with 5 used reports 3059.
                        if (supportedFabrics > fabricAttributeBean.getSupportedFabricsUsed()) {
                            // When isWindowStatus is false, the close-window command is published
                            // first and generateQrCode runs only if it succeeds. When it is true,
                            // generateQrCode runs right away.
                            if (!fabricAttributeBean.isWindowStatus()) {

                                IThingDataCallback<String> resultCallback =
                                        new IThingDataCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                L.i(TAG, "revoke_commissioning success " + result);
                                                // mForceRefresh is read from the field when the
                                                // close command completes, not captured when the
                                                // call started.
                                                generateQrCode(mForceRefresh);
                                            }

                                            @Override
                                            public void onError(String errorCode, String errorMessage) {
                                                L.e(TAG, "revoke_commissioning errpr " + errorCode + " , " + errorMessage);
                                                if (mMultipleFabricCallback != null) {
                                                    // A failure of the close-window command ends the
                                                    // whole flow with 3058, and no passcode is
                                                    // requested.
                                                    mMultipleFabricCallback.onError("3058", errorMessage);
                                                    mMultipleFabricCallback = null;
                                                }
                                            }
                                        };
                                publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.closePairWindowCommand(), resultCallback);
                            } else {
                                generateQrCode(mForceRefresh);
                            }
                        } else {
                            L.w(TAG, "No fabric quantity available");
                            if (mMultipleFabricCallback != null) {
                                mMultipleFabricCallback.onError("3059", "No fabric quantity available");
                                mMultipleFabricCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // Every read failure of the enhanced data is reported as 3037. The
                        // pipeline's own error code is not passed on, only its message.
                        L.w(TAG, "sendEnhancedCommissioningCommand read attribute fail " + errorMessage);
                        if (mMultipleFabricCallback != null) {
                            mMultipleFabricCallback.onError("3037", errorMessage);
                            mMultipleFabricCallback = null;
                        }
                    }
                };

        // The first step of the flow: nothing else is sent until the enhanced data reply arrives.
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.getEnhancedData(), resultCallback);
    }


    /**
     * Publishes a fabric-info read and returns the parsed list of operational fabrics. An empty
     * reply or one without attributes goes through this callback's onError, so the caller gets
     * 3037 with the message "read fabrics list fail : result is empty" or "read fabrics list fail
     * : no attributes in result: ...".
     */
    @Override
    public void readFabrics(IThingDataCallback<List<OperationalFabricInfo>> callback) {
        this.mReadFabricsDataCallback = callback;
        IThingDataCallback<String> resultCallback =
                new IThingDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        L.i(TAG, "read_fabric list");
                        if (TextUtils.isEmpty(result)) {
                            onError("3037", "result is empty");
                            return;
                        }

                        MatterFabricAttributeBean fabricAttributeBean =
                                MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);
                        if (fabricAttributeBean == null) {
                            onError("3037", "no attributes in result: " + result);
                            return;
                        }
                        // The list is passed on exactly as the parsed bean returns it, with no
                        // filtering.
                        List<OperationalFabricInfo> fabricInfoList =
                                fabricAttributeBean.getFabricInfoList();
                        if (mReadFabricsDataCallback != null) {
                            mReadFabricsDataCallback.onSuccess(fabricInfoList);
                            mReadFabricsDataCallback = null;
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        L.e(TAG, "read fabrics list fail " + errorCode + " , " + errorMessage);
                        if (mReadFabricsDataCallback != null) {
                            mReadFabricsDataCallback.onError("3037", "read fabrics list fail : " + errorMessage);
                            mReadFabricsDataCallback = null;
                        }
                    }
                };

        // The false argument to readFabricInfo selects the form of the read used for listing
        // fabrics; generateQrCode passes true instead.
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.readFabricInfo(false), resultCallback);
    }

    /**
     * Step two of the pipeline commissioning flow. It requests a passcode from the cloud, then
     * reads fabric info to find the local operational fabric. The vendorId of that fabric is
     * copied into the passcode, and its fabricIndex goes to openCommissioningWindow. A cloud
     * failure gives 3057 and a fabric read failure gives 3037.
     */
    private void generateQrCode(boolean forceRefresh) {
        L.i(TAG, "getMultipleFabricPasscode start: forceRefresh： " + forceRefresh);
        MatterCloudApi matterCloudApi = new MatterCloudApi();
        matterCloudApi.requestMultipleFabricPasscode(devId, forceRefresh, new IThingDataCallback<MultipleFabricPasscode>() {
            @Override
            public void onSuccess(MultipleFabricPasscode passcode) {
                IThingDataCallback<String> resultCallback =
                        new IThingDataCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                L.i(TAG, "read_fabric list");
                                if (TextUtils.isEmpty(result)) {
                                    L.w(TAG, "readFabricInfo result is empty");
                                    onError("3037", "result is empty");
                                    return;
                                }

                                L.w(TAG, "read_fabric result: " + result);

                                MatterFabricAttributeBean fabricAttributeBean =
                                        MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);
                                // A null bean and a bean without local fabric info are handled the
                                // same way, so either one ends the flow with 3037.
                                OperationalFabricInfo localFabricInfo = fabricAttributeBean == null
                                        ? null : fabricAttributeBean.getOperationalFabricInfo();
                                if (localFabricInfo != null) {
                                    // Here vendorId comes from the local fabric's info, not from
                                    // the Basic Information cluster as in
                                    // getMultipleFabricPasscode.
                                    passcode.vendorId = localFabricInfo.vendorId;

                                    int fabricIndex = localFabricInfo.fabricIndex;
                                    openCommissioningWindow(passcode, fabricIndex);

                                } else if (mMultipleFabricCallback != null) {
                                    mMultipleFabricCallback.onError("3037", "read current home fabrics list fail : ");
                                    mMultipleFabricCallback = null;
                                }
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                L.e(TAG, "read fabrics list fail " + errorCode + " , " + errorMessage);
                                if (mMultipleFabricCallback != null) {
                                    mMultipleFabricCallback.onError("3037", "read fabrics list fail : " + errorMessage);
                                    mMultipleFabricCallback = null;
                                }
                            }
                        };

                // The true argument to readFabricInfo selects the form of the read whose reply
                // carries the local operational fabric info.
                publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.readFabricInfo(true), resultCallback);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.e(TAG, "getMultipleFabricPasscode onError： " + errorMessage);
                if (mMultipleFabricCallback != null) {
                    mMultipleFabricCallback.onError("3057", errorMessage);
                    mMultipleFabricCallback = null;
                }
            }
        });
    }

    /**
     * Final step of the pipeline commissioning flow. It publishes an open-pairing-window command
     * built from devId, the passcode and the fabric index, then delivers a SetupCodePayload to the
     * shared callback. A pipeline error gives 3051.
     */
    private void openCommissioningWindow(MultipleFabricPasscode passcode, int fabricIndex) {
        Map<String, Object> openPairingWindowCommand = MatterCommandUtils.INSTANCE.getOpenPairingWindowCommand(devId, passcode, fabricIndex);
        IThingDataCallback<String> commandCallback =
                new IThingDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        L.w(TAG, "openCommissioningWindow result: " + result);
                        // The reply must be JSON with a "data" object; that object is read
                        // directly, with no null check.
                        JSONObject data = JSON.parseObject(result).getJSONObject("data");
                        SetupCodePayload payload;
                        // When the device reply has no "payload", the setup code is generated
                        // locally from the passcode's discriminator and pin; a null passcode
                        // leaves the payload null. When the reply does include "payload", it is
                        // deserialized as given.
                        if (!data.containsKey("payload")) {
                            payload = null;
                            if (passcode != null) {
                                payload = MatterCommandUtils.INSTANCE.generateSetupCodePayload(passcode.discriminator, passcode.passcode);
                            }
                        } else {
                            payload = data.getObject("payload", SetupCodePayload.class);
                        }
                        if (mMultipleFabricCallback != null) {
                            // A null payload is still delivered through onSuccess, not turned into
                            // an error.
                            mMultipleFabricCallback.onSuccess(payload);
                            mMultipleFabricCallback = null;
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        L.e(TAG, "open_commissioning_window " + errorCode + " , " + errorMessage);
                        if (mMultipleFabricCallback != null) {
                            mMultipleFabricCallback.onError("3051", errorMessage);
                            mMultipleFabricCallback = null;
                        }
                    }
                };
        publishCommandInPipeline(MATTER_COMMAND, openPairingWindowCommand, commandCallback);
    }

    /**
     * Reads the current fabric index through the pipeline, then removes the requested fabric only
     * if it differs from that index. The flow uses 3056 for every failure and reports 0 on
     * success.
     */
    @Override
    public void removeFabric(Integer fabricIndex, IThingDataCallback<Integer> callback) {
        this.mRemoveFabricDataCallback = callback;

        IThingDataCallback<String> readCallback =
                new IThingDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The logged reply is the raw reply of the current-fabric-index read.
                        L.i(TAG, "remove_fabric read dev fabricIndex: " + result);

                        MatterCommandUtils matterCommandUtils = MatterCommandUtils.INSTANCE;
                        MatterFabricAttributeBean fabricAttributeBean =
                                matterCommandUtils.parseAttributesCommand(result, devId);
                        // A reply without attributes goes through this callback's onError. The
                        // caller then sees 3056 with the message "read current fabric index: no
                        // attributes in result: ...".
                        if (fabricAttributeBean == null) {
                            onError("3056", "no attributes in result: " + result);
                            return;
                        }

                        // The fabric the device is currently reached through must not be removed
                        if (!Objects.equals(fabricAttributeBean.getCurrentFabricIndex(), fabricIndex)) {
                            IThingDataCallback<String> removeCallback =
                                    new IThingDataCallback<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            L.i(TAG, "remove_fabric");
                                            if (mRemoveFabricDataCallback != null) {
                                                // Success always reports 0, whatever the remove
                                                // reply contains.
                                                mRemoveFabricDataCallback.onSuccess(0);
                                                mRemoveFabricDataCallback = null;
                                            }
                                        }

                                        @Override
                                        public void onError(String errorCode, String errorMessage) {
                                            L.e(TAG, "remove_fabric " + errorCode + " , " + errorMessage);
                                            if (mRemoveFabricDataCallback != null) {
                                                mRemoveFabricDataCallback.onError("3056", "remove_fabric: " + errorMessage);
                                                mRemoveFabricDataCallback = null;
                                            }
                                        }
                                    };
                            // The remove command targets the caller's fabricIndex; the result of
                            // the earlier read is used only for the comparison.
                            publishCommandInPipeline(MATTER_COMMAND, matterCommandUtils.removeFabricIndex(fabricIndex), removeCallback);
                        } else {
                            L.e(TAG, "It is not allowed to remove the fabric of the current family");
                            if (mRemoveFabricDataCallback != null) {
                                mRemoveFabricDataCallback.onError("3056", "not allowed to remove the fabric of the current family");
                                mRemoveFabricDataCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        L.e(TAG, "read current fabric index " + errorCode + " , " + errorMessage);
                        if (mRemoveFabricDataCallback != null) {
                            mRemoveFabricDataCallback.onError("3056", "read current fabric index: " + errorMessage);
                            mRemoveFabricDataCallback = null;
                        }
                    }
                };

        // The first step: no remove command is sent until the current fabric index has been read.
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.readCurrentFabricIndex(), readCallback);
    }


    /**
     * Chooses the communication modes for one command. Devices without multi-fabric pipeline
     * support get a single THING_MATTER mode. Supported devices use their own communication modes,
     * after passing the list to detectReplenishChannels. If no device bean exists, it falls back
     * to THING_MATTER.
     */
    private void publishCommandInPipeline(String command, Map<String, Object> content, IThingDataCallback<String> callback) {
        List<DeviceRespBean.CommunicationModuleT> commModes = new ArrayList<>();
        ModuleBusiness moduleBusiness = ModuleBusiness.INSTANCE;
        if (!moduleBusiness.isSupportMultipleFabricPipelines(devId)) {
            DeviceRespBean.CommunicationModuleT commModule = new DeviceRespBean.CommunicationModuleT();
            commModule.setType(CommunicationEnum.THING_MATTER.getType());
            commModes.add(commModule);
        } else {
            DeviceRespBean deviceRespBean = moduleBusiness.getDeviceRespBean(devId);
            if (deviceRespBean != null) {
                // The mode list from the device bean replaces the empty list created above, and it
                // decides the order in which the pipeline tasks are tried.
                commModes = deviceRespBean.getCommunication().getCommunicationModes();
                MatterCommandUtils.INSTANCE.detectReplenishChannels(commModes);
            } else {
                DeviceRespBean.CommunicationModuleT commModule = new DeviceRespBean.CommunicationModuleT();
                commModule.setType(CommunicationEnum.THING_MATTER.getType());
                commModes.add(commModule);
            }
        }
        publishCommand(command, content, commModes, callback);
    }

    /**
     * Builds a singly linked chain of pipeline tasks in the order of communicationModes and
     * publishes through its head. For example, modes [MQTT, LAN] give MqttPipelineTask followed by
     * LanPipelineTask. Types that CommunicationEnum cannot map are skipped.
     */
    public void publishCommand(String command, Map<String, Object> content, List<DeviceRespBean.CommunicationModuleT> communicationModes, IThingDataCallback<String> callback) {
        // Chain one task per communication mode; the head task hands off to the next one in order
        PipelineTask pipelineTaskHeader = null;
        for (DeviceRespBean.CommunicationModuleT commModule : communicationModes) {

            CommunicationEnum commType = CommunicationEnum.getEnum(commModule.getType());
            if (commType == null) {
                continue;
            }
            PipelineTask node = null;
            // A type that matches none of the three cases leaves node null. As the first element
            // it keeps the head null, so the next real task becomes the head. Later on it is
            // assigned to the tail's nextTask, which is already null, so the chain does not
            // change.
            switch (commType) {
                case LAN:
                    node = new LanPipelineTask(devId);
                    break;
                case MQTT:
                    node = new MqttPipelineTask(devId);
                    break;
                case THING_MATTER:
                    node = new MatterPipelineTask(devId);
            }
            if (pipelineTaskHeader == null) {
                pipelineTaskHeader = node;
            } else {
                PipelineTask task = pipelineTaskHeader;
                // Each append walks from the head to the current tail, which keeps the tasks in
                // list order.
                while (task.nextTask != null) {
                    task = task.nextTask;
                }
                task.nextTask = node;
            }
        }

        if (pipelineTaskHeader != null) {
            pipelineTaskHeader.publish(command, content, callback);
        } else if (callback != null) {
            // When no mode produced a task, for example with an empty list, the error code sent is
            // that literal string.
            callback.onError("DevErrorCode.DEV_PUBLISH_ERROR", "send error");
        }
    }

    /**
     * Returns false for an empty devId. Devices without multi-fabric pipeline support also need a
     * cached Matter bean. After that, any one path is enough: Matter discovery, MQTT availability
     * or LAN availability.
     */
    @Override
    public boolean checkPipelineAvailable() {
        if (TextUtils.isEmpty(devId)) {
            return false;
        }

        if (!ModuleBusiness.INSTANCE.isSupportMultipleFabricPipelines(devId)) {
            ThingMatterDeviceBean matterBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterBean == null) {
                L.e(TAG, "matterBean is empty");
                return false;
            }
        }

        // The conditions are evaluated in order and stop at the first true one, so the MQTT and
        // LAN checks run only when the device is not discovered.
        return ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)
                || MqttPipelineTask.isMqttAvailable(devId)
                || LanPipelineTask.isLanAvailable(devId);
    }
}
