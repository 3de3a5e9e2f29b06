package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;

/**
 * This class represents the query model of <code>Markov Chain</code> algorithm
 * which takes the query for input and returns a response in type
 * <code>QueryResult</code>.
 */
public class MarkovChainQuery extends Query {

	/**
	 * Get the query result to the query of type
	 * <code>FormatFlexibleData</code> and update the stored model of type
	 * <code>MarkovChainsModel</code> with the frequent patterns.
	 *
	 * @param modelId
	 *            id of the stored model to query.
	 * @param queryData
	 *            in the form of <code>List<String></code> to test the
	 *            model and give the query response.
	 * @return the analysis result of the given <code>queryData</code> as a
	 *         <code>QueryResult</code> object.
	 * @throws MLException
	 *             if the model is not available.
	 */
	public QueryResult query(String modelId, FormatFlexibleData queryData) throws MLException {

		// The list is copied, and the name is reused below for the patterns judged frequent.
		ArrayList<String> queryPatterns = new ArrayList<>(queryData.getList());
		MarkovChainsModel markovChainsModel = fetchModel(modelId);
		MarkovChains mcObj = new MarkovChains(markovChainsModel);
		// analyse scores against the stored model as loaded; only afterwards are frequent patterns
		// counted into it.
		QueryResult queryResponse = mcObj.analyse(queryPatterns);
		queryPatterns = mcObj.getFrequentPatterns();
		if (null != queryPatterns && !queryPatterns.isEmpty()) {

			// Only FREQUENT patterns are learned, so RARE and UNSEEN queries leave the transition
			// counts unchanged.
			mcObj.updateModel(queryPatterns);
		}
		// Written back on every query, even when nothing was added.
		KryoWrapper.objectToFile(MLFiles.getMarkovChainsModelPath(modelId), mcObj.getMarkovChainsModel());

		return queryResponse;
	}

	private MarkovChainsModel fetchModel(String modelId) throws MLException {

		MarkovChainsModel markovChainsModel = KryoWrapper
				.fileToObject(MLFiles.getMarkovChainsModelPath(modelId), MarkovChainsModel.class);
		// A null result from KryoWrapper is reported as BAD_REQUEST.
		if (null == markovChainsModel) {
			throw new MLException(StatusCode.BAD_REQUEST, "Model not available !", null);
		}
		return markovChainsModel;
	}

	@Override
	protected QueryResponse queryModel(QueryParameters queryParams, AlgorithmParameters algoParams, Storage storage)
			throws MLException {
		return null;
	}
}
