/*
 * Declares the calls on a Cloud-Connector: reset, projects, transactions, model load, transform,
 * target content, and messages per project, generator or target.
 */
package com.vd.cc.api;

import com.vd.communication.data.*;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.transformation.data.TransformationRequest;

import java.io.*;
import java.net.URI;

/** Replacement for the maker's Cloud-Connector API. */
public interface CloudConnectorI extends Closeable {

	void reset() throws CloudConnectorException, IOException;

	ProjectList getProjects() throws CloudConnectorException, IOException;

	void startTransaction(Long projectId) throws CloudConnectorException, IOException;

	LoadResultList load(Long projectId, Long generatorId, InputStream model) throws CloudConnectorException, IOException;

	TransformationResult transform(Long projectId, Long generatorId, URI target, TransformationRequest request, InputStream oldContent) throws CloudConnectorException, IOException;

	InputStream getTargetContent(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException;

	Messages getErrors(Long projectId) throws CloudConnectorException, IOException;

	Messages getWarnings(Long projectId) throws CloudConnectorException, IOException;

	Messages getInfos(Long projectId) throws CloudConnectorException, IOException;

	Messages getErrors(Long projectId, Long generatorId) throws CloudConnectorException, IOException;

	Messages getWarnings(Long projectId, Long generatorId) throws CloudConnectorException, IOException;

	Messages getInfos(Long projectId, Long generatorId) throws CloudConnectorException, IOException;

	Messages getErrors(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException;

	Messages getWarnings(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException;

	Messages getInfos(Long projectId, Long generatorId, URI target) throws CloudConnectorException, IOException;
}
