/*
 * Maps each call to a URI under the base, a GET when there is no body and a POST otherwise, and
 * reads answers as Java-serialized objects. Status 401 and 403 become SecurityException, 404
 * DataNotAvailableException, 410 TargetNotCachedException, and any other from 400 up a
 * CloudConnectorException. Timeouts are read per request, so the setters act on the next call.
 */
package com.vd.cc.client.rest;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.*;
import com.vd.communication.exception.*;
import com.vd.transformation.data.TransformationRequest;

import java.io.*;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.auth.*;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.*;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.*;
import org.apache.http.util.EntityUtils;

/** Replacement for the maker's REST connector; credentials are asked only when challenged. */
public class CloudConnector implements CloudConnectorI {

	private final URI base;
	private final CloseableHttpClient client;
	private volatile int connectTimeout, readTimeout;

	public CloudConnector(URI base, int connectTimeout, int readTimeout, int maxConnections, final Credentials credentials) {
		this.base = base;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		client = HttpClients.custom().setMaxConnTotal(maxConnections).setMaxConnPerRoute(maxConnections)
				.setDefaultCredentialsProvider(new BasicCredentialsProvider() {
					@Override
					public Credentials getCredentials(AuthScope scope) {
						return credentials.getUserPrincipal() == null ? null : credentials;
					}
				}).build();
	}

	public void setConnectionTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void watchdog() throws CloudConnectorException, IOException {
		call(base.resolve("watchdog"), null);
	}

	public void close() throws IOException {
		client.close();
	}

	public void reset() throws CloudConnectorException, IOException {
		call(base.resolve("reset"), new byte[0]);
	}

	public ProjectList getProjects() throws CloudConnectorException, IOException {
		return read(base.resolve("projects"), null);
	}

	public void startTransaction(Long projectId) throws CloudConnectorException, IOException {
		call(base.resolve("projects/" + projectId + "/transaction"), new byte[0]);
	}

	public LoadResultList load(Long projectId, Long generatorId, InputStream model) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "load", null), model.readAllBytes());
	}

	public TransformationResult transform(Long projectId, Long generatorId, URI target, TransformationRequest request, InputStream oldContent) throws CloudConnectorException, IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(request);
			out.writeObject(oldContent.readAllBytes());
		}
		return read(path(projectId, generatorId, "transform", target), body.toByteArray());
	}

	public InputStream getTargetContent(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException {
		return new ByteArrayInputStream(call(path(projectId, generatorId, "content", target), null));
	}

	public Messages getErrors(Long projectId) throws CloudConnectorException, IOException {
		return read(path(projectId, null, "errors", null), null);
	}

	public Messages getWarnings(Long projectId) throws CloudConnectorException, IOException {
		return read(path(projectId, null, "warnings", null), null);
	}

	public Messages getInfos(Long projectId) throws CloudConnectorException, IOException {
		return read(path(projectId, null, "infos", null), null);
	}

	public Messages getErrors(Long projectId, Long generatorId) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "errors", null), null);
	}

	public Messages getWarnings(Long projectId, Long generatorId) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "warnings", null), null);
	}

	public Messages getInfos(Long projectId, Long generatorId) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "infos", null), null);
	}

	public Messages getErrors(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "errors", target), null);
	}

	public Messages getWarnings(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "warnings", target), null);
	}

	public Messages getInfos(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException {
		return read(path(projectId, generatorId, "infos", target), null);
	}

	private URI path(Long projectId, Long generatorId, String action, URI target) {
		return base.resolve("projects/" + projectId + (generatorId == null ? "" : "/generators/" + generatorId) + "/" + action
				+ (target == null ? "" : "?target=" + URLEncoder.encode(target.toString(), UTF_8)));
	}

	private <T> T read(URI uri, byte[] body) throws CloudConnectorException, IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(call(uri, body)))) {
			return (T) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/** A GET without a body, else a POST, whose byte array can be sent again when challenged. */
	private byte[] call(URI uri, byte[] body) throws CloudConnectorException, IOException {
		HttpRequestBase request = body == null ? new HttpGet(uri) : new HttpPost(uri);
		if (request instanceof HttpPost post) {
			post.setEntity(new ByteArrayEntity(body));
		}
		request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
		try (CloseableHttpResponse response = client.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			byte[] answer = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			String text = new String(answer, UTF_8);
			switch (status) {
			case 401, 403 -> throw new SecurityException(text);
			case 404 -> throw new DataNotAvailableException(text);
			case 410 -> throw new TargetNotCachedException(text);
			}
			if (status >= 400) {
				throw new CloudConnectorException(text);
			}
			return answer;
		}
	}
}
