/*
 * Holds the mutable state a paging run shares across pages: the endpoint configuration, the
 * starting offset and page size, a stop flag, a data hash and a map of named variables. Subclasses
 * supply build() through the nested builder, whose setters replace out-of-range input with the
 * defaults.
 */
package connector.sdk.webservices.paging;

import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.PagingProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BasePagingProcessor implements PagingProcessor {

	protected EndpointConfig endpointConfig;
	private int pageInitialOffset = PagingConstants.DEFAULT_PAGE_INITIAL_OFFSET;
	private int pageSize = PagingConstants.DEFAULT_PAGE_SIZE;
	private Boolean terminate = Boolean.FALSE;
	private String dataHash;
	private Map<String, Object> variableMap = new HashMap<>();

	protected BasePagingProcessor(EndpointConfig endpointConfig) {
		// A null config is rejected with NullPointerException, so every processor has one.
		Objects.requireNonNull(endpointConfig, () -> "Endpoint config cannot be null");
		this.endpointConfig = endpointConfig;
	}

	public abstract static class PagingProcessorBuilder {

		protected int pageInitialOffset = PagingConstants.DEFAULT_PAGE_INITIAL_OFFSET;
		protected int pageSize = PagingConstants.DEFAULT_PAGE_SIZE;
		protected EndpointConfig endpointConfig;

		public PagingProcessorBuilder pageInitialOffset(int pageInitialOffset) {
			// A negative offset falls back to the default of 0, and a size of 0 or less falls back
			// to 50. For example, pageSize(-5) keeps 50 and pageInitialOffset(-1) keeps 0.
			this.pageInitialOffset = pageInitialOffset >= 0 ? pageInitialOffset : PagingConstants.DEFAULT_PAGE_INITIAL_OFFSET;
			return this;
		}

		public PagingProcessorBuilder pageSize(int pageSize) {
			this.pageSize = pageSize > 0 ? pageSize : PagingConstants.DEFAULT_PAGE_SIZE;
			return this;
		}

		public PagingProcessorBuilder endpointConfig(EndpointConfig endpointConfig) {
			this.endpointConfig = endpointConfig;
			return this;
		}

		public abstract BasePagingProcessor build();
	}

	public int getInitialPageOffset() {
		return pageInitialOffset;
	}

	/**
	 * Unlike the builder, these setters store values without any range check.
	 */
	public void setPageInitialOffset(int pageInitialOffset) {
		this.pageInitialOffset = pageInitialOffset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isTerminate() {
		return terminate;
	}

	public void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}

	/**
	 * Returns the live map, so callers add or change variables in place.
	 */
	public Map<String, Object> getVariableMap() {
		return variableMap;
	}

	public String getDataHash() {
		return dataHash;
	}

	public void setDataHash(String dataHash) {
		this.dataHash = dataHash;
	}
}
