/*
 * Public entry point of an Android smart card library: it wraps the NFC IsoDep tag carried by an
 * intent in a SmartCardHandler and hands card initialising, reading and rendering to task classes,
 * either as async tasks that report through callbacks or as synchronous twins that return the
 * result. Two longer callback chains run through a caller-supplied ISyncHost. Render data goes
 * RenderData, startHeartbeat, onRenderHeartbeat, host.GetRenderData, mergeRenderItems. Card sync
 * goes SyncCard (or SyncCardWithCheck, which first quick-reads the card and asks whether a sync is
 * needed), onSyncHeartbeat, host.CardInserted, repeated onSyncResponse rounds, and finally
 * finishSync, which reads the card. Each step forwards progress to the caller's callback, and the
 * chain ends by calling its onPostExecute with a result or an error. The context and the reader
 * and station IDs loaded once in the constructor are shared by all of these steps.
 */
package rpl.android.smartcard.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Base64;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import quaveria.reader.sync.LoaderGSR;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.api.async.InitCardTask;
import rpl.android.smartcard.api.async.QuickReadTask;
import rpl.android.smartcard.api.async.ReadCardByQRCodeTask;
import rpl.android.smartcard.api.async.ReadCardTask;
import rpl.android.smartcard.api.async.RenderCardTask;
import rpl.android.smartcard.api.async.RenderDataTask;
import rpl.android.smartcard.api.obj.APIStatus;
import rpl.android.smartcard.api.obj.AnalyseCardTaskParams;
import rpl.android.smartcard.api.obj.AnalyseCardTaskResult;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.api.obj.QuickReadTaskParams;
import rpl.android.smartcard.api.obj.QuickReadTaskResult;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderDataResult;
import rpl.android.smartcard.api.obj.RenderDataTaskParams;
import rpl.android.smartcard.api.obj.RenderDataTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.api.obj.SyncCardResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.communication.commandhandler.SmartCardCommandProcessor;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncHost;
import rpl.android.smartcard.interfaces.ISyncResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.util.DateHelpers;
import rpl.android.util.HexHelpers;

/**
 * The base Smart Card API class which defines the methods offered by the Android Smart Card API.
 *
 */

public class SmartCardAPI
{

    /**
     * Constructor for the Smart Card API class.
     * @param context Android context for the caller.
     */
    public SmartCardAPI(Context context)
    {
        // The context must be stored before loadIds runs, because loadIds reads the shared
        // preferences through it.
        this.context = context;
        LoaderGSR.load();
        loadIds();
    }

    // Context for current activity
    Context context;

    // Provides API status
    private APIStatus status = APIStatus.PENDING;

    // A random reader ID, generated once and kept in the shared preferences.
    String readerId;

    // A random station ID, generated once and kept in the shared preferences.
    String stationId;

    /**
     * Ensures both IDs exist in the preferences, creating a random UUID string for each missing
     * key, then reads them into the fields. Existing values are never replaced, so the IDs stay
     * the same across instances and app restarts.
     */
    private void loadIds()
    {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("RPLAndroidSmartCardAPIPrefs", 0);
        SharedPreferences.Editor editor;

        editor = settings.edit();

        if (!settings.contains("ReaderID")) {
            editor.putString("ReaderID", UUID.randomUUID().toString());
        }

        if (!settings.contains("StationID")) {
            editor.putString("StationID", UUID.randomUUID().toString());
        }

        // The commit has to finish before the getString calls below, or on first run they would
        // miss the freshly generated UUIDs.
        editor.commit();

        readerId = settings.getString("ReaderID", "");
        stationId = settings.getString("StationID", "");

    }

    /**
     * Event handlers for the RenderData method callback.
     */
    public interface IRenderDataEvents
    {
        /**
         * Receives the final render pack result or an error wrapped in AsyncTaskResult once the
         * render chain ends.
         */
        void onPostExecute(AsyncTaskResult<RenderDataResult> result);
        /**
         * Receives progress forwarded from the host as well as this class's own messages, such as
         * "DoHeartbeat complete".
         */
        void onProgressUpdate(ITaskProgress... values);
    }

    /**
     * Event handlers for the SyncCard method callback.
     */
    public interface ISyncCardEvents
    {
        /**
         * Receives the sync outcome together with the card data from the final read, or an error
         * when that read fails.
         */
        void onPostExecute(AsyncTaskResult<SyncCardResult> result);
        /**
         * Besides the host's progress, gets messages such as "Commands received from CardInserted"
         * after each host round trip.
         */
        void onProgressUpdate(ITaskProgress... values);
    }

    /**
     * Method which analyses a card to determine what applets are installed.
     *
     * @param params {@link AnalyseCardTaskParams}
     * @return AnalyseCardTaskResult {@link AnalyseCardTaskResult}
     */
    public AnalyseCardTaskResult AnalyseCard(AnalyseCardTaskParams params)
    {
        // Runs on the calling thread. The IsoDep is built from the Tag placed in the intent's
        // NfcAdapter.EXTRA_TAG extra.
        IsoDep mTag = IsoDep.get((Tag) params.Intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        SmartCardHandler mHandler = new SmartCardHandler(mTag);
        List<AppletMetadata> MatchedApplets = new ArrayList<AppletMetadata>();

        try
        {
            if (!mHandler.IsConnected())
                mHandler.Connect();

            // Applets are probed only when the reset succeeds; otherwise the result holds an empty
            // list.
            if (mHandler.ResetCard())
            {
                // Each non-null applet is selected in list order, and only those whose select
                // returns true are kept. An exception ends the loop, but the matches found before
                // it are still returned.
                for (AppletMetadata amd : params.Applets)
                    if (amd != null)
                    {
                        if (mHandler.SelectApplet(amd))
                            MatchedApplets.add(amd);
                    }
            }
        } catch (Exception ex)
        {
            // Errors are ignored; the applets matched so far are returned.
        }

        // The handler is returned along with the matches, so the caller can keep working over the
        // same connection.
        return new AnalyseCardTaskResult(mHandler, MatchedApplets);
    }

    /**
     * Method which starts talking to a card.
     * @param callback {@link InitCardTask.IInitCardTaskEvents}
     * @param params {@link InitCardTaskParams}
     */
    public void InitCard(InitCardTask.IInitCardTaskEvents callback, InitCardTaskParams params)
    {
        // Runs as an async task, and the result arrives through the callback. InitCardSynchronous
        // below returns the result directly instead.
        new InitCardTask(callback).execute(params);
    }

    /**
     * Method which starts talking to a card.
     * @param params {@link InitCardTaskParams}
     * @return InitCardTaskResult {@link InitCardTaskResult}
     */
    public InitCardTaskResult InitCardSynchronous(InitCardTaskParams params)
    {
        return new rpl.android.smartcard.api.sync.InitCardTask().execute(params);
    }

    /**
     * Method which reads a card.
     * @param callback {@link ReadCardTask.IReadCardTaskEvents}
     * @param params {@link ReadCardTaskParams}
     */
    public void ReadCard(ReadCardTask.IReadCardTaskEvents callback, ReadCardTaskParams params)
    {
        new ReadCardTask(callback).execute(params);
    }

    /**
     * Reading a card by Bluetooth low energy; not implemented, does nothing.
     */
    public void ReadCardByBluetoothLE()
    {
    }

    /**
     * Method which renders a QR code as part of the read process.
     * @param callback {@link ReadCardByQRCodeTask.IReadCardByQRCodeTaskEvents}
     * @param params {@link ReadCardByQRCodeTaskParams}
     */
    public void ReadCardByQRCode(ReadCardByQRCodeTask.IReadCardByQRCodeTaskEvents callback, ReadCardByQRCodeTaskParams params)
    {
        // This is the only read variant whose task receives the context.
        new ReadCardByQRCodeTask(context, callback).execute(params);
    }

    /**
     * Method which reads a card.
     * @param params {@link ReadCardTaskParams}
     * @return ReadCardTaskResult  {@link ReadCardTaskResult}
     */
    public ReadCardTaskResult ReadCardSynchronous(ReadCardTaskParams params)
    {
        return new rpl.android.smartcard.api.sync.ReadCardTask().execute(params);
    }

    /**
     * Method which renders a card.
     * @param callback {@link RenderCardTask.IRenderCardTaskEvents}
     * @param params {@link RenderCardTaskParams}
     */
    public void RenderCard(RenderCardTask.IRenderCardTaskEvents  callback, RenderCardTaskParams params)
    {
        new RenderCardTask(callback, context).execute(params);
    }

    /**
     * Method which renders a card.
     * @param params {@link RenderCardTaskParams}
     * @return  RenderCardTaskResult  {@link RenderCardTaskResult}
     */
    public RenderCardTaskResult RenderCardSynchronous(RenderCardTaskParams params)
    {
        return new rpl.android.smartcard.api.sync.RenderCardTask(context).execute(params);
    }


    /**
     * Method which determines whether a data connection is available to the device.
     *
     * @param context The current context.
     * @return boolean indicating connection status.
     */
    static boolean isNetworkAvailable(Context context)
    {
        // Reports true when the active network is connected or connecting, and false when there is
        // no active network at all.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            NetworkInfo.State networkState = activeNetwork.getState();
            // CONNECTING also counts, so a link that is still coming up passes this check.
            return networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING;
        } else
        {
            return false;
        }
    }

    /**
     * Method which requests the render data.
     * @param callback {@link RenderDataTask.IRenderDataTaskEvents}
     * @param params {@link RenderDataTaskParams}
     */
    public void RenderData(RenderDataTask.IRenderDataTaskEvents callback, RenderDataTaskParams params)
    {
        new RenderDataTask(callback, context).execute(params);
    }

    /**
     * Method which requests the render data.
     * @param params {@link RenderDataTaskParams}
     * @return RenderDataTaskResult  {@link RenderDataTaskResult}
     */
    public RenderDataTaskResult RenderDataSynchronous(RenderDataTaskParams params)
    {
        return new rpl.android.smartcard.api.sync.RenderDataTask(context).execute(params);
    }

    /**
     * Method for rendering the card data in a layout.
     * @param callback {@link IRenderDataEvents}
     * @param renderPack {@link RenderPack}
     * @param useHeartbeat Boolean identifying whether to use server renderpack
     * @param host {@link ISyncHost}
     */
    public void RenderData(final IRenderDataEvents callback, RenderPack renderPack, Boolean useHeartbeat, ISyncHost host)
    {
        // Copied to a final local so the heartbeat path can pass it on.
        final ISyncHost currentHost = host;
        final RenderPack pack;

        try
        {
            // A null pack is replaced with a new "CSCS" pack, and an empty schema name is set to
            // "CSCS". The caller's pack object is changed in place here and later by
            // mergeRenderItems.
            if (renderPack == null)
            {
                renderPack = new RenderPack("CSCS", null);
            }
            pack = renderPack;

            if (StringUtils.isEmpty(pack.SchemaName))
            {
                pack.SchemaName = "CSCS";
            }

            // With no stored render data, a bundled JSON render pack is loaded from the raw
            // resources as a fallback.
            if (pack.RenderData == null)
            {
                try
                {
                    android.content.res.Resources res = context.getResources();
                    // The resource name is built from the lower-cased schema name; for "CSCS" this
                    // looks up "raw/cscsrenderpack". If no such resource exists, openRawResource
                    // throws.
                    int resId = res.getIdentifier("raw/" + pack.SchemaName.toLowerCase() + "renderpack", null, context.getPackageName());
                    InputStream renderPackStream = context.getResources().openRawResource(resId);
                    try
                    {
                        // The JSON is parsed into a RenderData and stored as Java-serialized
                        // bytes, the same form that onRenderHeartbeat and mergeRenderItems
                        // deserialize later.
                        RenderData renderPackContent = new GsonBuilder().create().fromJson(new JsonReader(new InputStreamReader(renderPackStream, "UTF-8")), RenderData.class);
                        pack.RenderData = SerializationUtils.serialize(renderPackContent);
                    } finally
                    {
                        renderPackStream.close();
                    }
                } catch (Exception e)
                {
                    // Without the heartbeat a loading failure is fatal and reaches the outer
                    // catch. With it, the failure is tolerated and the pack keeps null data, so
                    // the server items are later merged onto an empty RenderData.
                    if (!useHeartbeat)
                    {
                        throw e;
                    }
                }
            }

            // useHeartbeat is a Boolean; a null value fails on unboxing, and the outer catch
            // reports it as an error result.
            if (useHeartbeat)
            {
                startHeartbeat(callback, pack, currentHost);
            } else
            {
                // Without the heartbeat the locally loaded pack is returned at once, with both
                // RenderDataResult flags false.
                callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(
                        new RenderDataResult(pack, false, false, null)));

            }
        } catch (Exception ex)
        {
            // Failures before the heartbeat starts reach the caller as an error-only
            // AsyncTaskResult, not as a RenderDataResult.
            callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(
                    new SmartCardException("RenderData error when requesting the render pack: see inner exception.", ex)));

        }
    }

    /**
     * Method which synchronises a card.
     * @param callback {@link ISyncCardEvents}
     * @param intent Contains the NFC event intent.
     * @param host {@link ISyncHost}
     * @param metadata           {@link IMetadata}
     */
    public void SyncCard(final ISyncCardEvents callback, final Intent intent, final ISyncHost host, final IMetadata metadata)
    {
        try
        {
            // Without a network the sync is abandoned before contacting the host, but the catch
            // below still reads the card.
            if (!isNetworkAvailable(context))
                throw new Exception("Unable to synchronise your card - please try again later");

            // The host's heartbeat response continues the chain in onSyncHeartbeat.
            host.DoHeartbeat(new IDoHeartbeatEvents()
            {
                @Override
                public void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> result)
                {
                    callback.onProgressUpdate(new TaskProgress("DoHeartbeat complete"));
                    onSyncHeartbeat(callback, intent, host, metadata, result);
                }

                @Override
                public void onProgressUpdate(ITaskProgress... values)
                {
                    callback.onProgressUpdate(values);
                }
            }, new IDoHeartbeatParams()
            {
                // The heartbeat parameters combine fixed description strings with the two IDs
                // loaded by loadIds.
                @Override
                public String GetReaderDescription()
                {
                    return "Example Card Reader";
                }

                @Override
                public String GetReaderID()
                {
                    return stationId;
                }

                @Override
                public String GetServiceDescription()
                {
                    return "Example Service Station";
                }

                @Override
                public String GetStationID()
                {
                    return readerId;
                }

                @Override
                public String GetUserData()
                {
                    return "Example Card User";
                }
            });
        } catch (Exception ex)
        {
            // No handler exists yet, so finishSync gets null for it. The sync is marked as
            // attempted but not successful.
            finishSync(callback, intent, host, metadata, null, true, false, new SmartCardException("DoHeartbeat error when syncing a card: see inner exception.", ex));
        }
    }

    /**
     * Method which synchronises a card.
     * @param callback {@link ISyncCardEvents}
     * @param intent Contains the NFC event intent.
     * @param host {@link ISyncHost}
     * @param metadata  {@link IMetadata}
     */
    public void SyncCardWithCheck(final ISyncCardEvents callback, final Intent intent, final ISyncHost host, final IMetadata metadata)
    {
        try
        {
            // The handler made here is shared by the quick read, the host callbacks, the command
            // rounds and the final card read.
            IsoDep mTag = IsoDep.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            final SmartCardHandler mHandler = new SmartCardHandler(mTag);

            new QuickReadTask(new QuickReadTask.IQuickReadCardTaskEvents()
            {
                @Override
                public void onPostExecute(AsyncTaskResult<QuickReadTaskResult> result)
                {
                    // A failed quick read ends the request with the error alone, and no final card
                    // read takes place.
                    if (result.getError() != null)
                    {
                        callback.onPostExecute(new AsyncTaskResult<SyncCardResult>(result.getError()));
                        return;
                    }
                    // Without a network, finishSync still reads the card, but flags the sync as
                    // not attempted.
                    if (!isNetworkAvailable(context))
                    {
                        finishSync(callback, intent, host, metadata, mHandler, false, false, new SmartCardException(new Exception("Unable to synchronise your card - please try again later")));
                    } else
                    {

                        // The host decides from the card's ATR, serial number and data store
                        // checksums whether a sync is needed.
                        host.CheckSyncStatus(new ICheckSyncStatusEvents()
                        {
                            @Override
                            public void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> result)
                            {
                                // A failed status check does not stop the final card read, and the
                                // sync is reported as not attempted.
                                if (result.getError() != null)
                                {
                                    finishSync(callback, intent, host, metadata, mHandler, false, false, new SmartCardException(result.getError()));
                                } else
                                {
                                    // Only when the host says a sync is required does the full
                                    // command exchange start, entering the same onSyncResponse
                                    // loop as SyncCard.
                                    if (result.getResult().GetSyncRequired())
                                    {
                                        host.CardInserted(new ISyncEvents()
                                        {
                                            @Override
                                            public void onPostExecute(IAsyncTaskResult<ISyncResponse> result)
                                            {
                                                callback.onProgressUpdate(new TaskProgress("Commands received from CardInserted"));
                                                onSyncResponse(callback, intent, host, metadata, result, mHandler);
                                            }

                                            @Override
                                            public void onProgressUpdate(ITaskProgress... values)
                                            {
                                                callback.onProgressUpdate(values);
                                            }
                                        }, new ICardInsertedParams()
                                        {
                                            @Override
                                            public String CardReaderID()
                                            {
                                                return stationId;
                                            }

                                            @Override
                                            public String GetCardATR()
                                            {
                                                // The ATR bytes read by the handler are sent as a
                                                // hex string covering their full length.
                                                return HexHelpers.getHexString(mHandler.GetATR(), mHandler.GetATR().length);
                                            }

                                            @Override
                                            public String GetCardSerialNo()
                                            {
                                                return mHandler.GetSerialNo();
                                            }

                                            @Override
                                            public String StationID()
                                            {
                                                return readerId;
                                            }
                                        });
                                    } else
                                    { // no sync required at this time ...
                                        // No sync is needed, so the card is read and returned with
                                        // both flags false and no exception.
                                        finishSync(callback, intent, host, metadata, mHandler, false, false, null);
                                    }
                                }
                            }

                            @Override
                            public void onProgressUpdate(ITaskProgress... values)
                            {
                                callback.onProgressUpdate(values);
                            }
                        }, new ICheckSyncStatusParams()
                        {
                            @Override
                            public String GetCardATR()
                            {
                                // Here `result` is the quick-read result captured from the
                                // enclosing onPostExecute. The status query is built from that
                                // read rather than from the handler.
                                return HexHelpers.getHexString(result.getResult().ATR, result.getResult().ATR.length);
                            }

                            @Override
                            public String GetCardReaderID()
                            {
                                return stationId;
                            }

                            @Override
                            public String GetCardSerialNo()
                            {
                                return result.getResult().Serial;
                            }

                            @Override
                            public String GetDS1CheckSumCommandRX()
                            {
                                // Takes the first data store's StatusBytes without their last two
                                // bytes and Base64-encodes the rest. For example, a 10-byte array
                                // sends bytes 0 to 7. At least two data stores are expected,
                                // because the next method reads index 1.
                                return Base64.encodeToString(Arrays.copyOfRange(result.getResult().DataStores.get(0).StatusBytes, 0, result.getResult().DataStores.get(0).StatusBytes.length - 2), Base64.DEFAULT);
                            }

                            @Override
                            public String GetDS2CheckSumCommandRX()
                            {
                                return Base64.encodeToString(Arrays.copyOfRange(result.getResult().DataStores.get(1).StatusBytes, 0, result.getResult().DataStores.get(1).StatusBytes.length - 2), Base64.DEFAULT);
                            }

                            @Override
                            public String GetStationID()
                            {
                                return readerId;
                            }
                        });


                    }
                }

                @Override
                public void onProgressUpdate(ITaskProgress... values)
                {
                    callback.onProgressUpdate(values);
                }

            }).execute(new QuickReadTaskParams(intent, metadata, mHandler));

        } catch (Exception ex)
        {
            // Only the setup done in this method is covered here. Such a failure reaches the
            // caller as an error with no card read.
            callback.onPostExecute(new AsyncTaskResult<SyncCardResult>(new SmartCardException("Error checking card status:", ex)));
        }
    }

    /**
     * Continues the render chain once the host's heartbeat returns. It checks that the service is
     * up, then asks the host for render data changed since the local pack's LastUpdated. The
     * response goes to mergeRenderItems.
     */
    final void onRenderHeartbeat(
            final IRenderDataEvents callback,
            final RenderPack pack,
            final ISyncHost host,
            final IAsyncTaskResult<IDoHeartbeatResponse> result)
    {
        try
        {

            // A heartbeat error is rethrown, so the catch below reports it in the same way as a
            // service outage.
            if (result.getError() != null)
                throw result.getError();

            IDoHeartbeatResponse heartbeatResponse = result.getResult();
            // 1) check that the server is up ...
            if (!heartbeatResponse.GetServiceIsUp())
                throw new Exception("Service is currently unavailable");

            // 2) the API key validity is queried but not enforced ...
            if (heartbeatResponse.GetIsValidApiKey()) ;

            // The stored pack is deserialized here only to read its LastUpdated. Unreadable bytes
            // fall back to an empty RenderData instead of failing the request.
            RenderData renderData = new RenderData();

            if (pack.RenderData != null)
            {
                try
                {
                    renderData = (RenderData) SerializationUtils.deserialize(pack.RenderData);
                } catch (Exception e)
                {
                    renderData = new RenderData();
                }
            }

            // renderData is reassigned above and so cannot be captured by the anonymous class;
            // this final copy can.
            final RenderData mergeRenderData = renderData;

            host.GetRenderData(new IGetRenderDataEvents()
                {
                    @Override
                    public void onPostExecute(IAsyncTaskResult<IGetRenderDataResponse> result)
                    {
                        // A host error is returned inside a RenderDataResult with the unchanged
                        // pack, with the first flag true and the second false.
                        if (result.getError() != null)
                        {
                            callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(
                                    new RenderDataResult(pack, true, false, new SmartCardException(result.getError()))
                            ));
                        } else
                        {
                            IGetRenderDataResponse dbr = result.getResult();
                            // mergeRenderItems deserializes the pack again and applies the
                            // response on top of it.
                            mergeRenderItems(callback, pack, dbr);
                        }
                    }

                    @Override
                    public void onProgressUpdate(ITaskProgress... values)
                    {
                        callback.onProgressUpdate(values);
                    }
                },
                new IGetRenderDataParams()
                {
                    @Override
                    public String GetCardSchemeName()
                    {
                        return pack.SchemaName;
                    }

                    @Override
                    public Date GetLastUpdated()
                    {
                        // The date of the locally held data is sent, and mergeRenderItems then
                        // applies the response as changes on top of that data.
                        return DateHelpers.StringToDate(mergeRenderData.LastUpdated);
                    }

                    @Override
                    public String GetPlatform()
                    {
                        return "Android";
                    }
                }
            );


        } catch (Exception ex)
        {
            // Errors are wrapped in a RenderDataResult that still carries the pack, unlike the
            // error-only result of the RenderData method.
            callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(
                    new RenderDataResult(pack, true, false, new SmartCardException("Get render data error: see inner exception.", ex))
            ));
        }
    }

    /**
     * Continues the sync chain after SyncCard's heartbeat. It builds a handler from the intent,
     * checks the heartbeat, then connects, resets the card and reads the CPLC before sending the
     * card's ATR and serial number to host.CardInserted. The host's reply enters onSyncResponse.
     */
    final void onSyncHeartbeat(
            final ISyncCardEvents callback,
            final Intent intent,
            final ISyncHost host,
            final IMetadata metadata,
            final IAsyncTaskResult<IDoHeartbeatResponse> result)
    {

        IsoDep mTag;
        SmartCardHandler mHandler;

        try
        {
            // If no handler can be built, finishSync cannot read the card. The caller then gets a
            // SyncCardResult holding only the exception and the passed metadata.
            mTag = IsoDep.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            mHandler = new SmartCardHandler(mTag);
        } catch (Exception ex)
        {
            SyncCardResult scr = new SyncCardResult();
            scr.SyncException = new SmartCardException("Server heartbeat check failed to complete", ex);
            scr.Metadata = metadata;
            callback.onPostExecute(new AsyncTaskResult<SyncCardResult>(scr));
            return;
        }

        try
        {

            if (result.getError() != null)
                throw result.getError();

            IDoHeartbeatResponse heartbeatResponse = result.getResult();
            // 1) check that the server is up ...
            if (!heartbeatResponse.GetServiceIsUp())
                throw new Exception("Service is currently unavailable.");

            // 2) the API key validity is queried but not enforced ...
            if (heartbeatResponse.GetIsValidApiKey()) ;

            // Connect, reset and CPLC read run in this order before CardInserted, whose parameters
            // read the ATR and serial number from the handler.
            if (!mHandler.IsConnected())
            {
                Log.d("SmartCardSync", "Connect");
                mHandler.Connect();
            }

            Log.d("SmartCardSync", "ResetCard");
            mHandler.ResetCard();

            Log.d("SmartCardSync", "ReadCPLC");
            mHandler.ReadCPLC();

            Log.d("SmartCardSync", "CardInserted");
            // The host replies with the first batch of commands, which onSyncResponse handles.
            host.CardInserted(
                    new ISyncEvents()    // Receive commands by event callback
                    {
                        @Override
                        public void onPostExecute(IAsyncTaskResult<ISyncResponse> result)
                        {
                            callback.onProgressUpdate(new TaskProgress("Commands received from CardInserted"));
                            onSyncResponse(callback, intent, host, metadata, result, mHandler);
                        }

                        @Override
                        public void onProgressUpdate(ITaskProgress... values)
                        {
                            callback.onProgressUpdate(values);
                        }
                    }, new ICardInsertedParams()
                    {
                        @Override
                        public String CardReaderID()
                        {
                            return stationId;
                        }

                        @Override
                        public String StationID()
                        {
                            return readerId;
                        }

                        @Override
                        public String GetCardATR()
                        {
                            return HexHelpers.getHexString(mHandler.GetATR(), mHandler.GetATR().length);
                        }

                        @Override
                        public String GetCardSerialNo()
                        {
                            return mHandler.GetSerialNo();
                        }
                    }
            );
        } catch (Exception ex)
        { // Abandon sync, and return as much as we can ...
            // Any failure from the heartbeat check through CardInserted still reads the card,
            // flagging the sync as attempted but unsuccessful.
            finishSync(callback, intent, host, metadata, mHandler, true, false, new SmartCardException("DoHeartbeatComplete error when syncing a card: see inner exception.", ex));
        }
    }

    /**
     * One round of the command exchange. While the host asks to continue, the commands are run on
     * the card and the same list is sent back through host.ProcessCommandList. Its reply calls
     * this method again, until the host stops the loop or an error ends it.
     */
    final void onSyncResponse(
            final ISyncCardEvents callback,
            final Intent intent,
            final ISyncHost host,
            final IMetadata metadata,
            final IAsyncTaskResult<ISyncResponse> result,
            final SmartCardHandler mHandler)
    {
        try
        {

            if (result.getError() != null)
                throw result.getError();

            ISyncResponse syncResponse = result.getResult();
            boolean continueSync = syncResponse.GetContinueSync();
            final List<SmartCardCommand> commandList = syncResponse.GetCommands();

            // Both card execution and the host round trip happen only when the host asks to
            // continue; otherwise the commands are not run.
            if (continueSync)
            {
                // Process the list of commands
                SmartCardCommandProcessor.ProcessCommands(commandList, mHandler);

                // The list passed back here is the same object just given to ProcessCommands. The
                // host's reply re-enters onSyncResponse with the same handler.
                host.ProcessCommandList(
                        new ISyncEvents()
                        {
                            @Override
                            public void onPostExecute(IAsyncTaskResult<ISyncResponse> result)
                            {
                                callback.onProgressUpdate(new TaskProgress("Commands received from ProcessCommandList"));
                                onSyncResponse(callback, intent, host, metadata, result, mHandler);
                            }

                            @Override
                            public void onProgressUpdate(ITaskProgress... values)
                            {
                                callback.onProgressUpdate(values);
                            }
                        },
                        new IProcessCommandListParams()
                        {
                            @Override
                            public String CardReaderID()
                            {
                                return stationId;
                            }

                            @Override
                            public List<SmartCardCommand> GetCommands()
                            {
                                return commandList;
                            }

                            @Override
                            public String StationID()
                            {
                                return readerId;
                            }
                        }
                );
            } else
            {
                // The host ended the exchange normally, so the sync is reported as attempted and
                // successful.
                finishSync(callback, intent, host, metadata, mHandler, true, true, null);
            }
        } catch (Exception ex)
        { // Abandon sync, and return as much as we can ...
            // A host error or a failing command ends the loop here, while the card is still read
            // for the caller.
            finishSync(callback, intent, host, metadata, mHandler, true, false, new SmartCardException("SyncResponseReceived error when syncing a card: see inner exception.", ex));
        }
    }

    /**
     * Applies a server response on top of the pack's stored render data and stores the merged
     * result back into the pack. Each item or image from the server replaces any stored one with
     * the same ID, and items whose Action is 'd' are only removed. LastUpdated and Success are
     * kept from the stored data.
     */
    private void mergeRenderItems(
            final IRenderDataEvents callback,
            final RenderPack pack,
            final IGetRenderDataResponse dbr)
    {
        try
        {
            RenderData renderData = new RenderData();

            // As in onRenderHeartbeat, unreadable stored bytes are treated as empty data.
            if (pack.RenderData != null)
            {
                try
                {
                    renderData = (RenderData) SerializationUtils.deserialize(pack.RenderData);
                } catch (Exception e)
                {
                    renderData = new RenderData();
                }
            }

            List<CardRenderItem> sourceRenderItems;
            // Arrays.asList gives a fixed-size view, so the copies made below are what the merge
            // actually removes from and adds to.
            if (renderData.RenderItems != null)
                sourceRenderItems = Arrays.asList(renderData.RenderItems);
            else
                sourceRenderItems = new ArrayList<CardRenderItem>();

            List<CardRenderImage> sourceImages;
            if (renderData.RenderImages != null)
                sourceImages = Arrays.asList(renderData.RenderImages);
            else
                sourceImages = new ArrayList<CardRenderImage>();

            List<CardRenderItem> renderItemTarget = new ArrayList<CardRenderItem>(sourceRenderItems);
            List<CardRenderImage> imageTarget = new ArrayList<CardRenderImage>(sourceImages);

            if (dbr != null)
            {
                // Example: stored items A and B, and the server sends B2 (the same ID as B) and C
                // with Action 'd'. B is removed and B2 is added, while C is neither present nor
                // added, so the result is A and B2. A null response array throws and is reported
                // by the catch below.
                if (dbr.GetRenderItems().length > 0)
                {
                    for (CardRenderItem modItem : dbr.GetRenderItems())
                    {
                        // Matches are looked up in the original stored list only, so an item added
                        // earlier in this loop is never removed by a later entry with the same ID.
                        for (CardRenderItem item : sourceRenderItems)
                            if (item.CardRenderItemID.equals(modItem.CardRenderItemID))
                                renderItemTarget.remove(item);

                        if (modItem.Action != 'd')
                            renderItemTarget.add(modItem);
                    }
                }

                if (dbr.GetRenderImages().length > 0)
                {
                    for (CardRenderImage modItem : dbr.GetRenderImages())
                    {
                        for (CardRenderImage item : sourceImages)
                            if (item.CardRenderImageID.equals(modItem.CardRenderImageID))
                                imageTarget.remove(item);

                        // Images follow the same replace-or-delete rule as the items above.
                        if (modItem.Action != 'd')
                            imageTarget.add(modItem);
                    }
                }
            }

            // A new RenderData is built so that only the merged arrays change, while LastUpdated
            // and Success still come from the stored data.
            RenderData finalData  = new RenderData();
            finalData.LastUpdated = renderData.LastUpdated;
            finalData.RenderItems = renderItemTarget.toArray(new CardRenderItem[renderItemTarget.size()]);
            finalData.RenderImages = imageTarget.toArray(new CardRenderImage[imageTarget.size()]);
            finalData.Success = renderData.Success;

            // The pack is updated in place before the callback, so the caller's pack object holds
            // the merged data; both result flags are true.
            pack.RenderData = SerializationUtils.serialize(finalData);
            callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(new RenderDataResult(pack, true, true, null)));
        } catch (Exception ex)
        {
            callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(
                    new RenderDataResult(pack, true, false, new SmartCardException("Sync complete error when requesting a render pack: see inner exception.", ex))
            ));
        }
    }

    /**
     * Starts the render chain by sending a heartbeat to the host; its reply continues in
     * onRenderHeartbeat. Only an exception thrown while making the call is caught here.
     */
    private void startHeartbeat(
            final IRenderDataEvents callback,
            final RenderPack pack,
            final ISyncHost host)
    {
        try
        {
            host.DoHeartbeat(new IDoHeartbeatEvents()
            {
                @Override
                public void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> result)
                {
                    callback.onProgressUpdate(new TaskProgress("DoHeartbeat complete"));
                    onRenderHeartbeat(callback, pack, host, result);
                }

                @Override
                public void onProgressUpdate(ITaskProgress... values)
                {
                    callback.onProgressUpdate(values);
                }
            }, new IDoHeartbeatParams()
            {
                @Override
                public String GetReaderDescription()
                {
                    return "Example Card Reader";
                }

                @Override
                public String GetReaderID()
                {
                    return stationId;
                }

                @Override
                public String GetServiceDescription()
                {
                    return "Example Service Station";
                }

                @Override
                public String GetStationID()
                {
                    return readerId;
                }

                @Override
                public String GetUserData()
                {
                    return "Example Card User";
                }
            });
        } catch (Exception ex)
        {
            callback.onPostExecute(new AsyncTaskResult<RenderDataResult>(
                    new RenderDataResult(pack, true, false, new SmartCardException("DoHeartbeat when requesting a render pack: see inner exception.", ex))
            ));
        }
    }

    /**
     * Ends every sync path that has an intent by reading the card through the async ReadCard. The
     * sync outcome is combined with the freshly read card data into one SyncCardResult for the
     * caller.
     */
    final void finishSync(
            final ISyncCardEvents callback,
            final Intent intent,
            final ISyncHost host,
            final IMetadata metadata,
            final SmartCardHandler mHandler,
            final boolean syncAttempted,
            final boolean syncSuccess,
            final SmartCardException syncException)
    {
        // The handler may be null here when SyncCard failed before its heartbeat.
        ReadCardTaskParams rcp = new ReadCardTaskParams(intent, metadata, mHandler);

        ReadCard(new ReadCardTask.IReadCardTaskEvents()
        {
            @Override
            public void onPostExecute(AsyncTaskResult<ReadCardTaskResult> result)
            {
                // If the card read fails, only the read error is reported, and the sync flags and
                // any sync exception are dropped.
                if (result.getError() != null)
                {
                    callback.onPostExecute(new AsyncTaskResult<SyncCardResult>(result.getError()));
                } else
                {
                    ReadCardTaskResult rctr = result.getResult();
                    SyncCardResult scr = new SyncCardResult();
                    scr.SyncException = syncException;
                    scr.CardData = rctr.CardData;
                    // The metadata comes from the card read, not the metadata argument passed to
                    // finishSync.
                    scr.Metadata = rctr.Metadata;
                    scr.SyncSuccess = syncSuccess;
                    scr.SyncAttempted = syncAttempted;

                    callback.onPostExecute(new AsyncTaskResult<SyncCardResult>(scr));
                }
            }

            @Override
            public void onProgressUpdate(ITaskProgress... values)
            {
                callback.onProgressUpdate(values);
            }
        }, rcp);
    }
}
