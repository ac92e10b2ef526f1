/*
 * Configures a step that sends incoming records to a Salesforce object as a bulk insert, update,
 * upsert, delete or hard delete, and offers a "successful" and a "failed" output. Whenever the
 * properties or the input format change, refreshFormat rebuilds both output formats: fixed result
 * columns first, then either every input column or the configured columns. validate checks that
 * column names are unique and that the chosen operation has the id or external-id column it needs.
 * createComplexStep builds a SalesforceWriterInstance and gives it a real output wrapper for each
 * connected output and a no-op wrapper for each unconnected one.
 */
package com.garnolor.extension.salesforce.dqc.io;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyCategory;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.type.util.DataTypeUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.column.ColumnExprDef;
import com.garnolor.dqc.tasks.common.config.WriterBase;
import com.garnolor.extension.salesforce.dqc.commons.annotations.SObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

@Algorithm(
        largeIcon = "icons/SalesforceWriter.large.png",
        category = @AlgorithmCategory("category.output")
)
@DisplayName("salesforceWriter.label.stepname")
public class SalesforceWriter extends WriterBase implements IValidatedConfigElement {

	/**
	 * Shared empty array, so columns is never null; setColumns maps null to it.
	 */
	private final static SalesforceWriterColumn[] NO_COLUMNS = new SalesforceWriterColumn[0];
	
	private String server;
	private String sobject;
	private Operation operation;
	private String externalIdName;
	private SalesforceWriterColumn[] columns = NO_COLUMNS;
	
	/**
	 * The result columns head both outputs: "successful" gets id and created, "failed" gets id and
	 * error, in the same order in refreshFormat and in the row inputs built by createComplexStep.
	 */
	private final static ColumnDef COLUMN_ID = new ColumnDef();
	static {
		COLUMN_ID.setName("sf__Id");
		COLUMN_ID.setType(DataTypeUtil.toDataType(DataTypeEnum.STRING));
	}

	private final static ColumnDef COLUMN_CREATED = new ColumnDef();
	static {
		COLUMN_CREATED.setName("sf__Created");
		COLUMN_CREATED.setType(DataTypeUtil.toDataType(DataTypeEnum.BOOLEAN));
	}
	
	private final static ColumnDef COLUMN_ERROR = new ColumnDef();
	static {
		COLUMN_ERROR.setName("sf__Error");
		COLUMN_ERROR.setType(DataTypeUtil.toDataType(DataTypeEnum.STRING));
	}
	
	private EndPoint succEp = new EndPoint(this, "successful", false, false, 0);
	private EndPoint errEp = new EndPoint(this, "failed", false, false, 0);
	/**
	 * The input endpoint comes from WriterBase; the order is input, successful, failed.
	 */
	private EndPoint[] endpoints = {in, succEp, errEp};

	public SalesforceWriter() {
		super(null);
		
		// Rebuilds the output formats each time the upstream format changes, so the outputs follow
		// the input columns in write-all mode.
		in.addRecordFormatListener((oldFormat, newFormat) -> {
			refreshFormat(newFormat);
		});
		
		// Builds the first output formats; the input format may still be null here, and
		// refreshFormat then adds only the result columns.
		onPropertiesChanged();
	}

	@Override
	public EndPoint[] getEndpoints() {
		return endpoints;
	}

	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		super.validate(ctx, path);
		
		// Collects the configured names, including a null name, to find duplicates and to answer
		// isColumnAvailable when not writing all columns.
		Set<String> names = new HashSet<>();
		for (int i = 0; i < columns.length; i++) {
			String name = columns[i].getName();
			
			// add returns false for a name already seen, so only repeats are flagged: for columns
			// A, B, A only index 2 gets the error.
			if (!names.add(name)) {
				ctx.addMessage(Severity.ERROR, "salesforce.error.noUniqueColumn", new Object[]{name}, "/columns[" + i + "]/name");
			}
		}
		
		if (operation == Operation.UPDATE && !isColumnAvailable("Id", names)) {
			ctx.addMessage(Severity.ERROR, "salesforce.error.update.noId", null, path.addProperty("operation"));
		}
		
		// A blank external id counts as unset; only UPSERT requires one, but any operation that
		// sets one must also write that column.
		String extId = StringUtil.trimToNull(externalIdName);
		if (extId == null) {
			if (operation == Operation.UPSERT) {
				ctx.addMessage(Severity.ERROR, "salesforce.error.noExternalId", new Object[]{operation}, path.addProperty("externalIdName"));
			}
		} else if (!isColumnAvailable(extId, names)) {
			ctx.addMessage(Severity.ERROR, "salesforce.error.externalIdNotExists", new Object[]{extId}, path.addProperty("externalIdName"));
		}
		
		// Delete sends only ids, so the step may write at most one column, and it must be Id; zero
		// columns is already reported by the Id check.
		if (operation == Operation.DELETE || operation == Operation.HARD_DELETE) {
			if (!isColumnAvailable("Id", names)) {
				ctx.addMessage(Severity.ERROR, "salesforce.error.delete.noId", null, path.addProperty("operation"));
			}
			
			boolean ok;
			if (isWriteAllColumns()) {
				IRecordFormat fmt = in.getRecordFormat();
				// In write-all mode the input format sets the column count; with no format yet the
				// count check passes.
				ok = fmt == null || fmt.getColumns().length <= 1;
			} else {
				ok = names.size() <= 1;
			}
			
			if (!ok) {
				ctx.addMessage(Severity.ERROR, "salesforce.error.delete.singleColumn", null, path.addProperty("operation"));
			}
		}
	}
	
	/**
	 * In write-all mode the lookup uses the input format and fails while that format is null;
	 * otherwise it uses the configured names.
	 */
	private boolean isColumnAvailable(String name, Set<String> names) {
		if (isWriteAllColumns()) {
			IRecordFormat fmt = in.getRecordFormat();
			return fmt != null && fmt.getColumnByName(name) != null;
		} else {
			return names.contains(name);
		}
	}

	@Override
	public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
		IQueueOutputEndpoint qIn = findOutQueue(in, epm);
		
		// Writer columns are resolved against the process context; their order sets the order of
		// written fields and of output columns.
		WriterColumn[] colsIn = createWriterColumns(context.getProcessContext());
		
		IQueueInputEndpoint succQ = findInQueue(succEp, epm, false);
		SalesforceWriterInstance.OutputWrapper wrapperSucc;
		ColumnDef[] colsInDef;
		// Column defs and a real wrapper are built only for a connected output;
		// ArrayUtils.insert(0, ...) puts id and created before the written columns, matching the
		// format from refreshFormat.
		if (succQ != null) {
			colsInDef = createColumnDefs(colsIn);
			wrapperSucc = new SalesforceWriterInstance.RealOutputWrapper(succQ, new SalesforceRowInput(succEp.getRecordFormat(), ArrayUtils.insert(0, colsInDef, COLUMN_ID, COLUMN_CREATED)));
		} else {
			colsInDef = null;
			wrapperSucc = new SalesforceWriterInstance.OutputWrapper();
		}
		
		IQueueInputEndpoint errQ = findInQueue(errEp, epm, false);
		SalesforceWriterInstance.OutputWrapper wrapperErr;
		if (errQ != null) {
			// The defs are built at most once and shared by both outputs.
			if (colsInDef == null) {
				colsInDef = createColumnDefs(colsIn);
			}
			wrapperErr = new SalesforceWriterInstance.RealOutputWrapper(errQ, new SalesforceRowInput(errEp.getRecordFormat(), ArrayUtils.insert(0, colsInDef, COLUMN_ID, COLUMN_ERROR)));
		} else {
			wrapperErr = new SalesforceWriterInstance.OutputWrapper();
		}
		
		return new SalesforceWriterInstance(this, context, qIn, colsIn, wrapperSucc, wrapperErr);
	}

	/**
	 * Turns writer columns into name and type defs in the same order, for the row inputs of the
	 * outputs.
	 */
	private ColumnDef[] createColumnDefs(WriterColumn[] wrCols) {
		ColumnDef[] colDefs = new ColumnDef[wrCols.length];
		for (int i = 0; i < wrCols.length; i++) {
			WriterColumn wrCol = wrCols[i];
			
			ColumnDef colDef = new ColumnDef();
			colDef.setName(wrCol.getName());
			colDef.setType(DataTypeUtil.toDataType(wrCol.getType()));
			
			colDefs[i] = colDef;
		}
		
		return colDefs;
	}

	@Override
	protected IComplexStep createComplexStep(IQueueOutputEndpoint qIn, WriterColumn[] cols, IAlgorithmContext context) throws Exception {
		// The public overload above builds the step itself because it needs the endpoint mappings
		// for both outputs; this overload is never meant to be reached.
		throw new IllegalStateException("should not be called");
	}

	@Override
	protected ColumnExprDef[] getOutputColumns() {
		return columns;
	}
	
	@Override
	public void onPropertiesChanged() {
		super.onPropertiesChanged();
		
		// The write-all flag or the columns may have changed, so both output formats are rebuilt
		// from the current input format.
		refreshFormat(in.getRecordFormat());
	}

	protected void refreshFormat(IRecordFormat fmt) {
		StandardRecordFormat succFmt = new StandardRecordFormat();
		StandardRecordFormat errFmt = new StandardRecordFormat();
		
		addColumnToFormat(succFmt, COLUMN_ID);
		addColumnToFormat(succFmt, COLUMN_CREATED);

		addColumnToFormat(errFmt, COLUMN_ID);
		addColumnToFormat(errFmt, COLUMN_ERROR);
		
		// Write-all copies each input column's name and type to both outputs; with no input format
		// only the result columns remain.
		if (isWriteAllColumns()) {
			if (fmt != null) {
				for (ColumnInfo c : fmt.getColumns()) {
					addColumnToFormat(succFmt, c.getName(), c.getType());
					addColumnToFormat(errFmt, c.getName(), c.getType());
				}
			}
		} else {
			for (int i = 0; i < columns.length; i++) {
				SalesforceWriterColumn c = columns[i];
				String n = StringUtil.trimToNull(c.getName());
				DataType t = c.getType();

				RuntimeDataType rt;
				
				// The type comes from the declared type, then the compiled expression's type, then
				// the type of the same-named input column when the expression is blank. If none is
				// found the column is left out of the outputs. Example: no type, empty expression,
				// name "Name", input Name:STRING gives STRING.
				if (t == null) {
					ExpressionWrapper e = c.getExpression();
					IExpression expr = ExpressionWrapper.safeCompile(e, null);
					if (expr != null) {
						rt = expr.getType();
					} else {
						if (n != null && fmt != null && (e == null || StringUtil.trimToNull(e.toString()) == null)) {
							ColumnInfo col = fmt.getColumnByName(n);
							rt = col == null ? null : col.getType();
						} else {
							rt = null;
						}
					}
				} else {
					rt = t.toRuntimeType();
				}
				
				
				if (rt != null) {
					addColumnToFormat(succFmt, n, rt);
					addColumnToFormat(errFmt, n, rt);
				}
			}
		}
		
		// Both formats are locked before they are handed to the endpoints.
		succFmt.lock();
		errFmt.lock();
		
		succEp.setRecordFormat(succFmt);
		errEp.setRecordFormat(errFmt);
	}
	
	private void addColumnToFormat(StandardRecordFormat fmt, ColumnDef column) {
		addColumnToFormat(fmt, column.getName(), column.getType().toRuntimeType());
	}
	
	/**
	 * A blank name or null type drops the column silently, so a half-configured row does not break
	 * the format; names are trimmed.
	 */
	private void addColumnToFormat(StandardRecordFormat fmt, String name, RuntimeDataType type) {
		String trimmedColumnName = StringUtil.trimToNull(name);
		if (trimmedColumnName != null && type != null) {
			fmt.addColumn(new ColumnInfo(type, trimmedColumnName, AccessMode.RW));
		}
	}

	@Required
	@DisplayPriority(priority = 10)
	@PropertyCategory("propertyCategory.parameters")
	@Server(type = "salesforce")
	@DisplayName("salesforce.label.server")
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Required
	@DisplayPriority(priority = 11)
	@PropertyCategory("propertyCategory.parameters")
	@SObject(serverName = "server")
	@DisplayName("salesforce.label.sobject")
	public String getSObject() {
		return sobject;
	}

	public void setSObject(String sobject) {
		this.sobject = sobject;
	}
	
	@Required
	@DisplayPriority(priority = 12)
	@PropertyCategory("propertyCategory.parameters")
	@DisplayName("salesforceWriter.label.operation")
	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@DisplayPriority(priority = 13)
	@PropertyCategory("propertyCategory.parameters")
	@DisplayName("salesforceWriter.label.externalId")
	public String getExternalIdName() {
		return externalIdName;
	}

	public void setExternalIdName(String externalIdName) {
		this.externalIdName = externalIdName;
	}

	@PropertyTab(value = "propertyTab.columns", priority = 150)
	@Expanded
	public SalesforceWriterColumn[] getColumns() {
		return columns;
	}

	public void setColumns(SalesforceWriterColumn[] columns) {
		this.columns = columns == null ? NO_COLUMNS : columns;
	}

	/**
	 * DELETE and HARD_DELETE send ids only; the other operations send whole rows.
	 */
	public enum Operation {
		INSERT,
		UPDATE,
		UPSERT,
		DELETE,
		HARD_DELETE
	}
}
