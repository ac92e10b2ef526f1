/*
 * Runs the configured bulk operation: it connects, matches the written columns to object fields,
 * streams input records as rows or id strings into bulk jobs, and copies each job's successful and
 * failed results to the connected outputs. One RecordIterator is shared by every job in a run, and
 * runJob is called again while records remain. The output wrappers must be initialised before
 * results are written, and they are closed even when the run fails.
 */
package com.garnolor.extension.salesforce.dqc.io;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.config.WriterBase;
import com.garnolor.extension.salesforce.connector.BulkUploadJob;
import com.garnolor.extension.salesforce.connector.ConnectionException;
import com.garnolor.extension.salesforce.connector.QueryResult;
import com.garnolor.extension.salesforce.connector.SObjectField;
import com.garnolor.extension.salesforce.connector.SalesforceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SalesforceWriterInstance extends ComplexStepBase {

	private IProcessContext context;
	private ILogger logger;
	private String server;
	private SalesforceWriter.Operation operation;
	private String sobject;
	private String externalId;
	private IQueueOutputEndpoint qIn;
	private WriterBase.WriterColumn[] colsIn;
	private OutputWrapper wrapperSucc;
	private OutputWrapper wrapperErr;
	private List<SObjectField> fields;
	
	public SalesforceWriterInstance(SalesforceWriter cfg,
			IAlgorithmContext ctx,
			IQueueOutputEndpoint qIn,
			WriterBase.WriterColumn[] colsIn,
			OutputWrapper wrapperSucc,
			OutputWrapper wrapperErr) {
		this.context = ctx.getProcessContext();
		this.logger = ctx.getLogger();
		this.server = cfg.getServer();
		this.operation = cfg.getOperation();
		this.sobject = cfg.getSObject();
		this.externalId = cfg.getExternalIdName();
		this.qIn = qIn;
		this.colsIn = colsIn;
		this.wrapperSucc = wrapperSucc;
		this.wrapperErr = wrapperErr;
	}
	
	@Override
	public void run() throws Exception {
		// The client is closed by try-with-resources; the wrappers are closed in finally, and
		// flushed only on the success path.
		try (SalesforceClient client = SalesforceStepHelper.connect(context, server)) {
			wrapperSucc.init();
			wrapperErr.init();
			
			prepareFields(client);
			
			RecordIterator recordIterator = new RecordIterator(qIn);
			// Delete operations stream single id strings; all others stream rows aligned with
			// fields.
			Iterator<?> iterator = (operation == SalesforceWriter.Operation.DELETE || operation == SalesforceWriter.Operation.HARD_DELETE) ? new IdIterator(recordIterator, colsIn) : new RowIterator(recordIterator, colsIn);
			
			// Each pass starts a new job on the records that remain.
			while (iterator.hasNext()) {
				runJob(client, iterator);
			}

			wrapperSucc.flush();
			wrapperErr.flush();
		} finally {
			wrapperSucc.close();
			wrapperErr.close();
		}
	}
	
	/**
	 * Stands in for an unconnected output and drops everything; getRowInput throws, so callers
	 * check isEnabled first, as runJob does.
	 */
	static class OutputWrapper {
		public boolean isEnabled() {
			return false;
		}

		public void init() {
		}

		public void close() {
		}

		public void flush() throws InterruptedException {
		}

		public void addRecord(IRecord record) throws InterruptedException {
		}

		public SalesforceRowInput getRowInput() {
			throw new UnsupportedOperationException();
		}
	}
	
	static class RealOutputWrapper extends OutputWrapper {
		private IQueueInputEndpoint q;
		private SalesforceRowInput ri;
		private QueueBatcher b;

		public RealOutputWrapper(IQueueInputEndpoint q, SalesforceRowInput ri) {
			this.q = q;
			this.ri = ri;
		}

		@Override
		public void init() {
			// The batcher is created here, so init must come before addRecord and flush; records
			// go to the queue in batches of 25.
			b = new QueueBatcher(q, 25);
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		@Override
		public void close() {
			try {
				// The null check covers a close with no init, for example when the connection
				// fails.
				if (b != null) {
					b.close();
				}
			} catch (InterruptedException e) {
			}
		}
		
		@Override
		public void flush() throws InterruptedException {
			b.flush();
		}
		
		@Override
		public void addRecord(IRecord record) throws InterruptedException {
			b.addRecord(record);
		}
		
		@Override
		public SalesforceRowInput getRowInput() {
			return ri;
		}
	}

	private <T> void runJob(SalesforceClient client, Iterator<T> iterator) throws ConnectionException, InterruptedException {
		logger.info("Running " + operation + " job on " + sobject);
		
		BulkUploadJob job;
		switch (operation) {
			case DELETE:
			case HARD_DELETE: {
				// Both delete kinds call the same bulk delete; only HARD_DELETE asks for a hard delete.
				job = client.bulkDelete(sobject, operation == SalesforceWriter.Operation.HARD_DELETE, (IdIterator) iterator);
				break;
			}
			case INSERT: {
				job = client.bulkInsert(sobject, fields, (RowIterator) iterator);
				break;
			}
			case UPDATE: {
				job = client.bulkUpdate(sobject, fields, (RowIterator) iterator);
				break;
			}
			case UPSERT: {
				job = client.bulkUpsert(sobject, fields, externalId, (RowIterator) iterator);
				break;
			}
			default: {
				throw new IllegalStateException("Unknown operation: " + operation);
			}
		}
		
		// Results are read only for outputs that are connected.
		if (wrapperSucc.isEnabled()) {
			writeResult(wrapperSucc, job.getSuccessfulRecords());
		}

		if (wrapperErr.isEnabled()) {
			writeResult(wrapperErr, job.getFailedRecords());
		}

		// Long.MAX_VALUE means the wait has no practical time limit; the job is then deleted.
		job.waitForFinish(Long.MAX_VALUE);

		job.delete();
	}
	
	private void writeResult(OutputWrapper wrapper, QueryResult result) throws InterruptedException, ConnectionException {
		SalesforceRowInput ri = wrapper.getRowInput();
		// Maps the result's field order onto the output columns, then converts rows until nextRow
		// returns null.
		ri.mapColumns(result.getFields());
		for (List<Object> row; (row = result.nextRow()) != null;) {
			IRecord r = ri.rowToRecord(row);
			wrapper.addRecord(r);
		}
	}
	
	/**
	 * Matches each written column to an object field by exact name; any missing name aborts with
	 * IllegalArgumentException. Null columns are skipped, as the row iterator skips their values.
	 */
	private void prepareFields(SalesforceClient client) throws ConnectionException {
		// Collectors.toMap throws IllegalStateException if two fields share a name.
		Map<String, SObjectField> allFields = client.getSObjectFields(sobject).stream()
				.collect(Collectors.toMap(SObjectField::getName, Function.identity()));
		
		fields = new ArrayList<>(colsIn.length);
		for (int i = 0; i < colsIn.length; i++) {
			if (colsIn[i] == null) {
				continue;
			}
			String n = colsIn[i].getName();
			
			SObjectField field = allFields.get(n);
			if (field == null) {
				throw new IllegalArgumentException("Column '" + n + "' is not present in Salesforce object " + sobject);
			}
			
			fields.add(field);
		}
	}
	
	/**
	 * Flattens queue batches into one record stream. hasNext fetches a new batch only when the
	 * current one is used up, and a null or empty batch ends the stream. Example: batches of 3,
	 * then 2, then empty give 5 records. An interruption is rethrown unchecked.
	 */
	private static class RecordIterator implements Iterator<IRecord> {

		private IQueueOutputEndpoint qIn;
		private IRecord[] records;
		private int pos;
		
		public RecordIterator(IQueueOutputEndpoint qIn) {
			this.qIn = qIn;
		}
		
		@Override
		public boolean hasNext() {
			if (records == null || records.length <= pos) {
				try {
					records = qIn.getBatch();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				if (records == null || records.length == 0) {
					// After the end is reached, a later hasNext call asks the queue again.
					records = null;
					return false;
				}
				pos = 0;
			}
			
			return true;
		}
		
		@Override
		public IRecord next() {
			// Calling hasNext first loads the next batch when needed.
			if (hasNext()) {
				return records[pos++];
			} else {
				throw new NoSuchElementException();
			}
		}
	}
	
	private static abstract class IteratorBase<T> implements Iterator<T> {
		
		protected RecordIterator recordIterator;
		
		protected WriterBase.WriterColumn[] colsIn;
		
		public IteratorBase(RecordIterator recordIterator, WriterBase.WriterColumn[] colsIn) {
			this.recordIterator = recordIterator;
			this.colsIn = colsIn;
		}
		
		@Override
		public boolean hasNext() {
			return recordIterator.hasNext();
		}
		
		protected Object getValue(WriterBase.WriterColumn column, IRecord record) {
			return column.getSource().getValue(record);
		}
	}
	
	private static class RowIterator extends IteratorBase<List<Object>> {

		public RowIterator(RecordIterator recordIterator, WriterBase.WriterColumn[] colsIn) {
			super(recordIterator, colsIn);
		}
		
		@Override
		public List<Object> next() {
			IRecord record = recordIterator.next();
			
			List<Object> row = new ArrayList<>(colsIn.length);
			for (int i = 0; i < colsIn.length; i++) {
				WriterBase.WriterColumn c = colsIn[i];
				// Null columns are skipped, so the row can be shorter than colsIn; prepareFields
				// skips them too, so the row stays aligned with fields.
				if (c != null) {
					row.add(getValue(c, record));
				}
			}
			
			return row;
		}
	}
	
	private static class IdIterator extends IteratorBase<String> {

		public IdIterator(RecordIterator recordIterator, WriterBase.WriterColumn[] colsIn) {
			super(recordIterator, colsIn);
			
			// The single-column rule mirrors validate's delete rule; a null column would have no
			// value source.
			if (colsIn.length != 1) {
				throw new IllegalStateException("More than one input column");
			}
			
			if (colsIn[0] == null) {
				throw new IllegalStateException("Id column not present");
			}
		}
		
		@Override
		public String next() {
			IRecord record = recordIterator.next();
			
			// The id value is cast to String, so any other type throws ClassCastException; a null
			// value passes through.
			return (String) getValue(colsIn[0], record);
		}
	}
}
