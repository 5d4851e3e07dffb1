/*
 * Picks the handler from the last path segment of the SOAPAction header and parses the first body
 * element with the matching generated class. It computes the reply while holding the instance's
 * lock, which `runJob` and the state update in `finishImport` also take. An unknown action or any
 * exception is answered with a SOAP 1.1 Server fault and HTTP 500. Imports and cluster jobs are
 * left Importing or Pending, and the single-thread `runner` finishes them after `RUN_MILLIS`. A
 * deletion records its time in `deleted`, so `status` hides the asset until its file is modified
 * later. The service listens only after `start`, and `stop` shuts down both the server and the
 * runner.
 */
package standin;

import com.microsoft.wsdl.types.Guid;
import com.microsoft.www.tv2.server.vod.AssetInfo;
import com.microsoft.www.tv2.server.vod.Cluster;
import com.microsoft.www.tv2.server.vod.DeployInformation;
import com.microsoft.www.tv2.server.vod.ImportStatus;
import com.microsoft.www.tv2.server.vod.JobStatusCode;
import com.microsoft.www.tv2.server.vod.JobType;
import com.microsoft.www.tv2.server.vod.OperationResult;
import com.microsoft.www.tv2.server.vod.StatusInformation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.databinding.ADBBean;

import vod.oss.tv2.microsoft.AddClusterJob;
import vod.oss.tv2.microsoft.AddClusterJobResponse;
import vod.oss.tv2.microsoft.ArrayOfAssetInfo;
import vod.oss.tv2.microsoft.ArrayOfCluster;
import vod.oss.tv2.microsoft.ArrayOfDeployInformation;
import vod.oss.tv2.microsoft.DeleteAssetFromBackend;
import vod.oss.tv2.microsoft.DeleteAssetFromBackendAndBranch;
import vod.oss.tv2.microsoft.DeleteAssetFromBackendAndBranchResponse;
import vod.oss.tv2.microsoft.DeleteAssetFromBackendResponse;
import vod.oss.tv2.microsoft.GetAllClusterInfoResponse;
import vod.oss.tv2.microsoft.GetAssetDeployed;
import vod.oss.tv2.microsoft.GetAssetDeployedResponse;
import vod.oss.tv2.microsoft.GetAssetInfoByJobId;
import vod.oss.tv2.microsoft.GetAssetInfoByJobIdResponse;
import vod.oss.tv2.microsoft.GetDeployableBackendAssetsResponse;
import vod.oss.tv2.microsoft.GetImportStatusInformationById;
import vod.oss.tv2.microsoft.GetImportStatusInformationByIdResponse;
import vod.oss.tv2.microsoft.ImportAssets;
import vod.oss.tv2.microsoft.ImportAssetsResponse;

/**
 * Stand-in for the MediaRoom Branch and Backend SOAP services, which command other machines and
 * can't be had here: one HTTP server on 127.0.0.1 answering SOAP 1.1 at the services' paths, and
 * HTTP 200 to a GET there. Requests are read and replies written with the generated classes; the
 * state is in memory and every reply is computed from it.
 * Backend: the assets are the files {@code <content folder>/<providerId>/<assetId>}. An asset is
 * New until imported, Importing, then Imported (Failed when its file is empty or unreadable).
 * Branch: the clusters are given at start; a cluster job runs shortly after it is added, and the
 * latest job of an asset on a cluster tells whether the asset is deployed there, until a delete
 * from backend and branch takes the asset off every cluster.
 * Start: {@code java standin.MediaRoomService <port> <content folder> [cluster guid ...]}.
 */
public class MediaRoomService {

    public static final String BRANCH_PATH = "/ossVodBranchWS/branch.asmx";
    public static final String BACKEND_PATH = "/ossVodBackendWS/Backend.asmx";
    public static final String BACKEND_NAME = "StandInBackend";
    static final long RUN_MILLIS = 1000;

    private static class Import {
        String providerId;
        String assetId;
        ImportStatus status = ImportStatus.Importing;
        String error;
        Calendar time = Calendar.getInstance();
    }

    private static class Job {
        Guid id = guid(UUID.randomUUID().toString());
        AddClusterJob request;
        JobStatusCode status = JobStatusCode.Pending;
        boolean offBranch;
    }

    private final File contentFolder;
    private final Set<String> clusters = new LinkedHashSet<String>();
    private final Map<String, Import> imports = new HashMap<String, Import>();
    private final Map<String, Long> deleted = new HashMap<String, Long>();
    private final Map<String, Set<String>> deployed = new HashMap<String, Set<String>>();
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer server;

    public MediaRoomService(int port, File contentFolder, List<String> clusterIds) throws Exception {
        this.contentFolder = contentFolder;
        for (String clusterId : clusterIds) {
            clusters.add(clusterId.toLowerCase());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BRANCH_PATH, this::handle);
        server.createContext(BACKEND_PATH, this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        runner.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        List<String> clusterIds = new ArrayList<String>();
        for (int i = 2; i < args.length; i++) {
            clusterIds.add(args[i]);
        }
        int port = new MediaRoomService(Integer.parseInt(args[0]), new File(args[1]), clusterIds).start();
        System.out.println("MediaRoom stand-in listening on http://127.0.0.1:" + port + BRANCH_PATH + " and " + BACKEND_PATH);
    }

    private void handle(HttpExchange exchange) {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "text/plain", "MediaRoom stand-in is running");
                return;
            }
            String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
            action = action.substring(action.lastIndexOf('/') + 1);
            SOAPEnvelope request = OMXMLBuilderFactory.createSOAPModelBuilder(exchange.getRequestBody(), "UTF-8").getSOAPEnvelope();
            XMLStreamReader reader = request.getBody().getFirstElement().getXMLStreamReaderWithoutCaching();
            ADBBean response;
            synchronized (this) {
                response = answer(action, reader);
            }
            SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            envelope.getBody().addChild(response.getOMElement(
                    (javax.xml.namespace.QName) response.getClass().getField("MY_QNAME").get(null), factory));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            envelope.serialize(out);
            send(exchange, 200, "text/xml; charset=utf-8", out.toString("UTF-8"));
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                        + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private ADBBean answer(String action, XMLStreamReader reader) throws Exception {
        if ("GetImportStatusInformationById".equals(action)) {
            GetImportStatusInformationById request = GetImportStatusInformationById.Factory.parse(reader);
            GetImportStatusInformationByIdResponse response = new GetImportStatusInformationByIdResponse();
            response.setGetImportStatusInformationByIdResult(status(request.getProviderId(), request.getAssetId()));
            return response;
        } else if ("ImportAssets".equals(action)) {
            StatusInformation[] items = ImportAssets.Factory.parse(reader).getStatusItems().getStatusInformation();
            for (StatusInformation item : items == null ? new StatusInformation[0] : items) {
                if (item != null && item.getModifiedDateTime() != null) {
                    startImports(item.getModifiedDateTime().getTimeInMillis());
                }
            }
            return new ImportAssetsResponse();
        } else if ("DeleteAssetFromBackend".equals(action)) {
            DeleteAssetFromBackend request = DeleteAssetFromBackend.Factory.parse(reader);
            DeleteAssetFromBackendResponse response = new DeleteAssetFromBackendResponse();
            response.setDeleteAssetFromBackendResult(delete(request.getProviderId(), request.getProviderAssetId(), false));
            return response;
        } else if ("DeleteAssetFromBackendAndBranch".equals(action)) {
            DeleteAssetFromBackendAndBranch request = DeleteAssetFromBackendAndBranch.Factory.parse(reader);
            DeleteAssetFromBackendAndBranchResponse response = new DeleteAssetFromBackendAndBranchResponse();
            response.setDeleteAssetFromBackendAndBranchResult(delete(request.getProviderId(), request.getProviderAssetId(), true));
            return response;
        } else if ("GetAllClusterInfo".equals(action)) {
            ArrayOfCluster result = new ArrayOfCluster();
            for (String clusterId : clusters) {
                Cluster cluster = new Cluster();
                cluster.setClusterId(guid(clusterId));
                result.addCluster(cluster);
            }
            GetAllClusterInfoResponse response = new GetAllClusterInfoResponse();
            response.setGetAllClusterInfoResult(result);
            return response;
        } else if ("GetDeployableBackendAssets".equals(action)) {
            ArrayOfDeployInformation result = new ArrayOfDeployInformation();
            for (Import imported : imports.values()) {
                if (imported.status == ImportStatus.Imported) {
                    File file = file(imported.providerId, imported.assetId);
                    DeployInformation info = new DeployInformation();
                    info.setProviderID(imported.providerId);
                    info.setAssetID(imported.assetId);
                    info.setBackendName(BACKEND_NAME);
                    info.setSourcePath(file.getAbsolutePath());
                    info.setLastModifiedDate(calendar(file.lastModified()));
                    result.addDeployInformation(info);
                }
            }
            GetDeployableBackendAssetsResponse response = new GetDeployableBackendAssetsResponse();
            response.setGetDeployableBackendAssetsResult(result);
            return response;
        } else if ("AddClusterJob".equals(action)) {
            final Job job = new Job();
            job.request = AddClusterJob.Factory.parse(reader);
            jobs.put(job.id.getGuid(), job);
            runner.schedule(() -> runJob(job), RUN_MILLIS, TimeUnit.MILLISECONDS);
            AddClusterJobResponse response = new AddClusterJobResponse();
            response.setAddClusterJobResult(job.id);
            return response;
        } else if ("GetAssetInfoByJobId".equals(action)) {
            Job job = jobs.get(GetAssetInfoByJobId.Factory.parse(reader).getJobId().getGuid().toLowerCase());
            GetAssetInfoByJobIdResponse response = new GetAssetInfoByJobIdResponse();
            response.setGetAssetInfoByJobIdResult(job == null ? null : assetInfo(job));
            return response;
        } else if ("GetAssetDeployed".equals(action)) {
            GetAssetDeployed request = GetAssetDeployed.Factory.parse(reader);
            String key = key(request.getVodExternalId().getProviderId(), request.getVodExternalId().getProviderAssetId());
            // the latest job of the asset on each cluster tells whether the asset is there
            Map<String, Job> latest = new LinkedHashMap<String, Job>();
            for (Job job : jobs.values()) {
                if (!job.offBranch && key.equals(key(job.request.getProviderId(), job.request.getProviderAssetId()))) {
                    latest.put(job.request.getClusterId().getGuid().toLowerCase(), job);
                }
            }
            ArrayOfAssetInfo result = new ArrayOfAssetInfo();
            for (Job job : latest.values()) {
                result.addAssetInfo(assetInfo(job));
            }
            GetAssetDeployedResponse response = new GetAssetDeployedResponse();
            response.setGetAssetDeployedResult(result);
            return response;
        }
        throw new IllegalArgumentException("Unknown SOAPAction " + action);
    }

    /**
     * Null for an asset that has no file, or that was deleted and its file not changed since.
     */
    private StatusInformation status(String providerId, String assetId) {
        File file = file(providerId, assetId);
        Long deletedAt = deleted.get(key(providerId, assetId));
        if (!file.isFile() || (deletedAt != null && file.lastModified() <= deletedAt)) {
            return null;
        }
        StatusInformation info = new StatusInformation();
        Import imported = imports.get(key(providerId, assetId));
        if (imported == null) {
            info.setStatus(ImportStatus.New);
            info.setModifiedDateTime(calendar(file.lastModified()));
        } else {
            info.setStatus(imported.status);
            info.setErrorMessage(imported.error);
            info.setModifiedDateTime(imported.time);
        }
        return info;
    }

    /**
     * A status item names no asset: the import starts for every new asset whose file has the
     * item's modified time.
     */
    private void startImports(long modifiedMillis) {
        File[] providers = contentFolder.listFiles(File::isDirectory);
        for (File provider : providers == null ? new File[0] : providers) {
            for (File asset : provider.listFiles(File::isFile)) {
                StatusInformation info = status(provider.getName(), asset.getName());
                if (info != null && info.getStatus() == ImportStatus.New && asset.lastModified() == modifiedMillis) {
                    final Import imported = new Import();
                    imported.providerId = provider.getName();
                    imported.assetId = asset.getName();
                    imports.put(key(imported.providerId, imported.assetId), imported);
                    runner.schedule(() -> finishImport(imported, asset), RUN_MILLIS, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private void finishImport(Import imported, File asset) {
        String error = null;
        try (InputStream in = new FileInputStream(asset)) {
            if (in.readAllBytes().length == 0) {
                error = "Asset file " + asset + " is empty";
            }
        } catch (Exception e) {
            error = "Asset file " + asset + " cannot be read: " + e.getMessage();
        }
        synchronized (this) {
            imported.status = error == null ? ImportStatus.Imported : ImportStatus.Failed;
            imported.error = error;
            imported.time = Calendar.getInstance();
        }
    }

    private OperationResult delete(String providerId, String assetId, boolean fromBranch) {
        OperationResult result = new OperationResult();
        String key = key(providerId, assetId);
        result.setStatus(status(providerId, assetId) != null);
        if (result.getStatus()) {
            deleted.put(key, System.currentTimeMillis());
            imports.remove(key);
            if (fromBranch) {
                deployed.remove(key);
                for (Job job : jobs.values()) {
                    job.offBranch |= key.equals(key(job.request.getProviderId(), job.request.getProviderAssetId()));
                }
            }
        } else {
            result.setErrorMessage("Asset " + key + " is unknown to the backend");
        }
        return result;
    }

    private synchronized void runJob(Job job) {
        String key = key(job.request.getProviderId(), job.request.getProviderAssetId());
        String clusterId = job.request.getClusterId().getGuid().toLowerCase();
        Set<String> onClusters = deployed.computeIfAbsent(key, k -> new HashSet<String>());
        Import imported = imports.get(key);
        boolean done;
        if (!clusters.contains(clusterId)) {
            done = false;
        } else if (job.request.getJobType() == JobType.Copy) {
            done = imported != null && imported.status == ImportStatus.Imported;
            if (done) {
                onClusters.add(clusterId);
            }
        } else {
            done = onClusters.remove(clusterId);
        }
        job.status = done ? JobStatusCode.Succeeded : JobStatusCode.Failed;
    }

    private static AssetInfo assetInfo(Job job) {
        AssetInfo info = new AssetInfo();
        info.setClusterId(job.request.getClusterId());
        info.setJobType(job.request.getJobType());
        info.setStatus(job.status);
        return info;
    }

    private File file(String providerId, String assetId) {
        return new File(new File(contentFolder, String.valueOf(providerId)), String.valueOf(assetId));
    }

    private static String key(String providerId, String assetId) {
        return providerId + "/" + assetId;
    }

    private static Guid guid(String value) {
        Guid guid = new Guid();
        guid.setGuid(value);
        return guid;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int code, String contentType, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
