package com.vallaza.xam.vim.db;

import com.vallaza.xam.vim.ContentIndexManager;
import com.vallaza.xam.vim.job.IInfaJob;
import com.vallaza.xam.vim.query.AnnotatedLiteral;
import com.vallaza.xam.vim.query.FactorNode;
import com.vallaza.xam.vim.query.ParsedFactorNode;
import com.vallaza.xam.vim.query.ParsedQuery;
import com.vallaza.xam.vim.query.ParsedTermNode;
import com.vallaza.xam.vim.query.TermNode;
import com.vallaza.xam.vim.query.TypeCode;
import com.vallaza.xam.vim.query.WhereNode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import org.snia.xam.QueryException;
import org.snia.xam.util.ISO8601Date;

/**
 * The purpose of this class is to translate the Xam API to VIM constructs and
 * to translate the abstract VIM constructs to the appropriate DB schema.
 * 
 * This class implements the persistence layer that maps the VIM data Model to a
 * persistance mechanism. In the case of this class, it handles translation to a
 * SQL based relational DB.
 * 
 */
public class DBSqlTranslator {

	// Generates temporary tables for queries
	private static final boolean USE_TEMP_TABLES = true;

	private Connection m_conn = null;
	private Logger m_logger = null;
	private Vector<String> m_readPolicies = null;
	private ContentIndexManager m_contentMgr = null;

	// The one and only public constructor is an object with specific connection
	// parameters
	public DBSqlTranslator(Connection conn, ContentIndexManager contentMgr,
			Logger log, Vector<String> readPolicies) {

		m_conn = conn;

		m_contentMgr = contentMgr;

		m_logger = log;

		m_readPolicies = readPolicies;

	}

	/**
	 * Executes a XAMQuery statement against the database.
	 * 
	 * @param qJob
	 *            Job object to report results back to.
	 * @param name
	 *            Name of a set of XUIDs to return.
	 * @param parsed_query
	 *            parsed query object.
	 * @param accessList
	 *            Vector of strings representing accessible policies.
	 * @return A resultset with all XUID's in this database.
	 * @throws SQLException
	 * @throws QueryException
	 */
	public ResultSet selectXamQuery(IInfaJob qJob, String name,
			ParsedQuery parsed_query, Vector<String> accessList)
			throws SQLException, QueryException {

		m_logger.fine("-------- Begin Query Job --------");

		// Scrub the name for DB Table names.
		String sanitizedTableName = quoteTableName(name.replace(':', '_'));

		m_logger.fine("Building table: " + sanitizedTableName);

		if (accessList != null) {

			// The restriction adds a where property. It must run before createQueryTable so the
			// access-policy column exists in the scratch table. A null list leaves the query
			// unchanged; an empty list grants no policy, so the scratch table stays empty below.
			addAccessRestrictions(accessList, parsed_query);

		}

		// Create a query scratch table
		Hashtable<String, String> propertyNameMap = createQueryTable(
				sanitizedTableName, parsed_query);

		// Populate the query table with data
		if (accessList == null || !accessList.isEmpty()) {

			populateQueryTable(qJob, sanitizedTableName, parsed_query,
					propertyNameMap);

		}

		// Level-2 results are written with update statements, so they must follow
		// populateQueryTable, which inserts the rows.
		if (parsed_query.getLevel() == 2) {

			populateLevel2Query(qJob, sanitizedTableName, parsed_query,
					propertyNameMap);

		}

		// Do the actual query.
		ResultSet rs = executeGeneralizedXamQuery(sanitizedTableName,
				parsed_query, propertyNameMap);

		// The statement that produced this result set is not closed here and stays open with it.
		return rs;

	}

	/**
	 * Modifies the query to consider only XFSs the user has access to.
	 * 
	 * @param accessList
	 *            Vector of Strings, each with a policy to grant access to.
	 * @param parsed_query
	 *            Parse tree to use
	 */
	private void addAccessRestrictions(Vector<String> accessList,
			ParsedQuery parsed_query) {

		// Extend the query to enforce access restrictions
		ParsedFactorNode pfn = null;

		WhereNode accessRestrictor = null;

		Enumeration<String> e = accessList.elements();
		while (e.hasMoreElements()) {

			// Modify the query to restrict access

			String policy = e.nextElement();

			pfn = new ParsedFactorNode();

			pfn
					.setProperty(".vnd.org.snia.xam.reference.access_policy");

			pfn.setExpression(new AnnotatedLiteral(policy,
					TypeCode.TYPE_STRING));

			pfn.setOperator(FactorNode.EQUALS);

			// Hook in this new expression tree
			if (accessRestrictor == null) {

				accessRestrictor = pfn;

			} else {

				// At this point, we need to OR the new expression with the
				// accessRestrictor expression

				ParsedTermNode ptn = new ParsedTermNode();

				// Each new policy becomes the left side of an OR with the chain built so far. N
				// policies produce N-1 OR nodes.
				ptn.setLeftNode(pfn);

				ptn.setRightNode(accessRestrictor);

				// OR node
				ptn.setOperator(TermNode.OPERATOR_OR);

				accessRestrictor = ptn;

			}

		}

		// Now, splice this restrictor expression into the expression tree.
		if (accessRestrictor != null) {

			// AND the acessRestrictor with the original expression;

			ParsedTermNode andNode = new ParsedTermNode();

			// OPERATOR_AND is rendered as " and " and OPERATOR_OR as " or " by generateXamSQL.
			andNode.setLeftNode(accessRestrictor);

			andNode.setRightNode(parsed_query.getWhereExpression());

			// AND node
			andNode.setOperator(TermNode.OPERATOR_AND);

			parsed_query.setWhereExpression(andNode);

			// Update the properties Hash so the SQL generator will know about
			// this
			// new property
			TypeCode tc = TypeCode.TYPE_STRING;

			// The key is the property name followed by the type, the same form
			// generateXamSQLFactor uses to look up the column alias.
			parsed_query.getWherePropertyList().put(
					".vnd.org.snia.xam.reference.access_policy" + tc,
					tc);

		}

	}

	/**
	 * Executes a XAMQuery statement against the database.
	 * 
	 * @param sanitizedTableName
	 *            Name of a set of XUIDs to return.
	 * @param parsed_query
	 *            parsed query object.
	 * @param propertyNameMap
	 *            Map (Hashtable) from query property names to SQL column aliases.
	 * @return A resultset with all XUID's in this database.
	 * @throws SQLException
	 * @throws QueryException
	 */
	private ResultSet executeGeneralizedXamQuery(String sanitizedTableName,
			ParsedQuery parsed_query, Hashtable<String, String> propertyNameMap)
			throws QueryException, SQLException {

		StringBuffer sql = new StringBuffer(
				"select xuid from ");

		// Declared global temporary tables are referenced through the SESSION schema. Every
		// statement touching the scratch table adds this qualifier.
		if (USE_TEMP_TABLES) {

			sql.append("SESSION.");

		}

		sql.append(sanitizedTableName);
		sql.append(" where ");

		WhereNode node = parsed_query.getWhereExpression();

		generateXamSQL(sql, node, propertyNameMap);

		m_logger.fine("Translated SQL: " + sql);

		CallableStatement stmt = m_conn.prepareCall(sql.toString());

		try {

			return stmt.executeQuery();

		} catch (SQLException e) {

			stmt.close();

			throw e;

		}

	}

	/**
	 * Recursively creates a SQL WHERE clause representing an arbitrary query
	 * expression.
	 * 
	 * @param sql
	 *            The SQL data.
	 * @param node
	 *            The parse tree object.
	 * @param propertyAliases
	 *            Map (Hashtable) from query property names to SQL column aliases.
	 * @throws QueryException
	 */
	private static void generateXamSQL(StringBuffer sql, WhereNode node,
			Hashtable<String, String> propertyAliases) throws QueryException {

		if (node.isTerm()) {

			TermNode tn = (TermNode) node;

			if (tn.isNotExpression()) {

				sql.append(" not ");

			}

			// Append the left hand expression
			sql.append("(");

			// Each side is wrapped in parentheses so nested terms keep their grouping in the flat
			// SQL text. A term without a right node emits only its parenthesized left side.
			generateXamSQL(sql, tn.getLeftNode(), propertyAliases);

			sql.append(")");

			if (tn.getRightNode() == null) {

				// Don't do the operator
				return;

			}

			// Append the operator
			switch (tn.getOperator()) {

			case TermNode.OPERATOR_AND:
				sql.append(" and ");
				break;

			case TermNode.OPERATOR_OR:
				sql.append(" or ");
				break;

			default:
				throw new QueryException("Uknown Term Node operator: " + tn);

			}

			// Append the right hand expression
			sql.append("(");

			generateXamSQL(sql, tn.getRightNode(), propertyAliases);

			sql.append(")");

		} else {

			// Discriminate and create the necessary SQL predicate

			FactorNode fn = (FactorNode) node;

			generateXamSQLFactor(sql, fn, propertyAliases);

		}

	}

	/**
	 * Generates an individual clause of the SQL WHERE statement.
	 * 
	 * @param sql
	 *            String buffer to use.
	 * @param fn
	 *            FactorNode to model.
	 * @param propertyAliases
	 *            Hashtable of property name aliases.
	 * @throws QueryException
	 */
	private static void generateXamSQLFactor(StringBuffer sql, FactorNode fn,
			Hashtable<String, String> propertyAliases) throws QueryException {

		AnnotatedLiteral literal = fn.getExpression();
		int valueRef = fn.getValueRef();

		if (valueRef == FactorNode.VALUE_OF) {

			TypeCode tc = literal.getType();
			// propertyAliases maps a property name plus its type to a
			// column alias
			String columnName = propertyAliases.get(fn.getProperty()
					+ tc);
			String operatorStr = DBManager.mapXamOpToSqlOp(fn.getOperator());

			switch (tc) {

			case TYPE_STRING:

				sql.append(columnName);
				sql.append(operatorStr);
				sql.append("'");
				sql.append(escapeSqlString(literal.toString()));
				sql.append("'");
				break;

			case TYPE_XUID:

				sql.append(columnName);
				sql.append(operatorStr);
				sql.append("'");
				sql.append(escapeSqlString(literal.toString()));
				sql.append("'");
				break;

			case TYPE_DATETIME:

				sql.append(columnName);
				sql.append(operatorStr);
				sql.append("'");

				// Date-times are stored as ISO 8601 text in varchar columns, so this comparison is
				// on strings.
				sql.append(ISO8601Date.toISO8601String((Calendar) literal
						.getLiteral()));

				sql.append("'");
				break;

			case TYPE_BOOLEAN:

				sql.append(columnName);
				sql.append(operatorStr);
				Boolean b = (Boolean) literal.getLiteral();
				// Booleans are stored in smallint columns, so they are written as 1 or 0.
				sql.append(b.booleanValue() ? 1 : 0);

				break;

			case TYPE_DOUBLE:

				// This is a tricky type of comparison because Double columns
				// can be NULL and it affects behavior in functions like Inf,
				// -Inf, NaN, etc., requiring specialized treatment.
				generateNumericComparison(sql, columnName, operatorStr, literal);
				break;

			case TYPE_CONTAINS:
			case TYPE_BEFORE:
			case TYPE_AFTER:
			case TYPE_WITHIN:

				// Locate the translated name of the level 2 expression column
				columnName = propertyAliases.get(fn.toString());

				// Level-2 predicates are looked up by the node's toString(), not by property and
				// type. They test the 0/1 column filled by populateLevel2Query.
				sql.append(columnName);
				sql.append(operatorStr);
				sql.append("1");

				break;

			default:

				sql.append(columnName);
				sql.append(operatorStr);
				sql.append(literal);
				break;

			}

		} else {

			// Generate the column name and operator function if available.

			int operator = fn.getOperator();

			// Properties with no value are reduced to a constant true
			// predicate
			if (literal == null) {

				literal = AnnotatedLiteral.TRUE;
				operator = FactorNode.EQUALS;

			}

			switch (valueRef) {

			case FactorNode.VALUE_TYPEOF:

				sql.append(propertyAliases.get(fn.getProperty()
						+ TypeCode.TYPE_TYPEOF));
				sql.append(DBManager.mapXamOpToSqlOp(operator));
				sql.append("'");
				sql.append(escapeSqlString(literal.toString()));
				sql.append("'");

				break;

			case FactorNode.VALUE_READONLY:

				sql.append(propertyAliases.get(fn.getProperty()
						+ TypeCode.TYPE_READONLY));
				sql.append(DBManager.mapXamOpToSqlOp(operator));
				Boolean b_ro = (Boolean) literal.getLiteral();
				sql.append(b_ro.booleanValue() ? 1 : 0);

				break;

			case FactorNode.VALUE_BINDING:

				sql.append(propertyAliases.get(fn.getProperty()
						+ TypeCode.TYPE_BINDING));
				sql.append(DBManager.mapXamOpToSqlOp(operator));
				Boolean b_bnd = (Boolean) literal.getLiteral();
				sql.append(b_bnd.booleanValue() ? 1 : 0);

				break;

			case FactorNode.VALUE_LENGTH:

				sql.append(propertyAliases.get(fn.getProperty()
						+ TypeCode.TYPE_LENGTH));
				sql.append(DBManager.mapXamOpToSqlOp(operator));
				sql.append(literal);

				break;

			case FactorNode.EXISTS:

				sql.append(propertyAliases.get(fn.getProperty()
						+ TypeCode.TYPE_EXISTS));
				sql.append(DBManager.mapXamOpToSqlOp(operator));
				Boolean b_exists = (Boolean) literal.getLiteral();
				sql.append(b_exists.booleanValue() ? 1 : 0);

				break;

			default:

				throw new QueryException(
						"Unknown value reference function: " + valueRef);

			}

		}

	}

	/**
	 * Comparisons and filtering can be easily broken if NULLs occur in a double
	 * numeric field. We try to address for this here.
	 * 
	 * @param sql
	 *            Buffer to append operators to.
	 * @param columnName
	 *            Name of the table column to compare.
	 * @param operatorStr
	 *            The SQL operator to use.
	 * @param annotatedLiteral
	 *            The double literal to compare with.
	 */
	private static void generateNumericComparison(StringBuffer sql,
			String columnName, String operatorStr, AnnotatedLiteral annotatedLiteral) {

		// Convert from XAM object type
		Double literal  = ((Double) annotatedLiteral.getLiteral());
		
		// SQL_TRUE holds for every non-null column value, because any number is either 0 or not 1.
		// It is unknown for NULL, so rows without a value still drop out. SQL_FALSE can never
		// hold. The two stand in for comparisons that cannot be written as a numeric literal.
		final String SQL_TRUE = "(" + columnName + "=0 or " + columnName
				+ "<>1)";
		final String SQL_FALSE = "(" + columnName + "=0 and " + columnName
				+ "=1)";

		// Double.equals compares bit patterns, so unlike == it does match NaN. Every comparison
		// with NaN yields SQL_FALSE, since Double.toString would otherwise put the text NaN into
		// the statement.
		if (literal.equals(Double.NaN)) {

			sql.append(SQL_FALSE);

		} else {

			// No stored value equals an infinity, so "=" with either infinity matches nothing,
			// and "<>" with either infinity matches every stored value.
			if (operatorStr.equals("=")
					&& (literal.equals(Double.NEGATIVE_INFINITY) || literal
							.equals(Double.POSITIVE_INFINITY))) {

				sql.append(SQL_FALSE);

			} else {

				// Every finite value is below positive infinity, so "<" and "<=" reduce to "has a
				// value". The same reasoning gives the three mirrored cases below. For example, ">
				// -Infinity" becomes SQL_TRUE.
				if (((operatorStr.equals("<") || operatorStr.equals("<="))
						&& literal.equals(Double.POSITIVE_INFINITY))
						|| (operatorStr.equals("<>") && literal.isInfinite())) {

					sql.append(SQL_TRUE);

				} else {

					if ((operatorStr.equals("<") || operatorStr.equals("<="))
							&& literal.equals(Double.NEGATIVE_INFINITY)) {

						sql.append(SQL_FALSE);

					} else {

						if ((operatorStr.equals(">") || operatorStr
								.equals(">="))
								&& literal.equals(Double.POSITIVE_INFINITY)) {

							sql.append(SQL_FALSE);

						} else {

							if ((operatorStr.equals(">") || operatorStr
									.equals(">="))
									&& literal.equals(Double.NEGATIVE_INFINITY)) {

								sql.append(SQL_TRUE);

							} else {

								// If it is anything else, just compare
								sql.append(columnName);
								sql.append(operatorStr);
								sql.append(literal);

							}

						}

					}

				}

			}

		}

	}

	/**
	 * Populates a temp table for use in subsequent queries.
	 * 
	 * @param qJob
	 *            Job to report back too.
	 * @param sanitizedTableName
	 *            Name of the table, with : characters transformed to _
	 * @param query
	 *            Query to use.
	 * @param propertyNameMap
	 *            Map (Hashtable) from query property names to SQL column aliases.
	 * @throws SQLException
	 * @throws QueryException
	 */
	private void populateQueryTable(IInfaJob qJob, String sanitizedTableName,
			ParsedQuery query, Hashtable<String, String> propertyNameMap)
			throws SQLException, QueryException {

		Properties propertyList = query.getWherePropertyList();
		Properties existsList = query.getExistsPropertyList();

		Hashtable<String, boolean[]> valueList = new Hashtable<String, boolean[]>();

		StringBuffer selectSQL = new StringBuffer();

		int propertyCount = selectValuesForGeneralizedQuery(sanitizedTableName,
				propertyList, existsList, propertyNameMap, valueList, selectSQL);

		m_logger.fine("Selecting properties for a query"
				+ selectSQL.toString());

		CallableStatement stmt = null;

		try {

			stmt = m_conn.prepareCall(selectSQL.toString());

			// Exception normally thrown here.
			ResultSet results = stmt.executeQuery();

			int pcol = results
					.findColumn("propname");
			int scol = results.findColumn("svalue");
			int numcol = results.findColumn("numvalue");
			int bcol = results.findColumn("bvalue");
			int xcol = results.findColumn("xuid");

			int rcol = results.findColumn("readonly");
			int bindcol = results.findColumn("binding");
			int lengthcol = results.findColumn("length");
			int typecol = results
					.findColumn("type");

			int values_this_xuid = 0;
			int columns_this_xuid = 0;
			String current_xuid = null;
			StringBuffer insert = null;
			StringBuffer values = null;

			// A null job ends the scan before the first row, leaving the table empty. A cancel
			// request stops it mid-scan, and the XUID being gathered is still inserted below.
			while (results.next() && qJob != null
					&& !qJob.isCancelRequested()) {

				String propname = results.getString(pcol);
				String xuid = results.getString(xcol);

				// An XUID's buffered insert is executed when the next XUID starts, even if its
				// rows filled only some of the propertyCount value columns, as an or-query may
				// match on those. The last XUID, after the loop, is inserted the same way.
				if (!xuid.equals(current_xuid)) {

					if (columns_this_xuid > 0) {

						insertIntoQueryTable(m_conn, insert, values,
								current_xuid);
						values_this_xuid = 0;
						current_xuid = null;

					}

				}

				String value = null;
				boolean isString = false;

				if (current_xuid == null || !current_xuid.equals(xuid)) {

					// We are starting to accumulate values for a new XUID
					current_xuid = xuid;

					values_this_xuid = 0;

					columns_this_xuid = 0;

					insert = new StringBuffer("insert into ");

					if (USE_TEMP_TABLES) {

						insert.append("SESSION.");

					}

					insert.append(sanitizedTableName);
					insert.append(" (");

					values = new StringBuffer(" values(");

				}

				boolean[] valueColumns = valueList.get(propname);

				/*
				 * This code constructs the insert statement
				 * 
				 * VALUES( expression [,...n ] )
				 */

				// Handle the TYPE_XXXX_EXISTS attributes
				if (existsList.containsKey(propname)) {

					// An exists property needs only the presence of a row for it, so 1 is written
					// whatever the row's values are.
					if (columns_this_xuid++ > 0) {

						insert.append(",");
						values.append(",");

					}

					insert.append(propertyNameMap.get(propname
							+ TypeCode.TYPE_EXISTS));
					values.append(1);

				}

				// From propname, we pull the associated columns to construct in
				// the new query table in "valueList"

				if (valueColumns != null) {

					for (int type = TypeCode.FIRST.ordinal(); type <= TypeCode.LAST
							.ordinal(); type++) {

						if (valueColumns[type]) {
							
							// Each flagged type reads its value from the same result row. A
							// property flagged as both INTEGER and DOUBLE fills two columns from
							// numvalue.
							values_this_xuid++;

							TypeCode tc = TypeCode.LIST[type];

							String column_name = propertyNameMap.get(propname
									+ tc);

							isString = false;

							// TODO - never use result set indexed gets here!
							switch (tc) {

							case TYPE_STRING:
								value = results.getString(scol);
								isString = true;
								break;

							case TYPE_XUID:
								value = results.getString(scol);
								isString = true;
								break;

							case TYPE_DATETIME:
								value = results.getString(scol);
								isString = true;
								break;

							case TYPE_BOOLEAN:
								value = String.valueOf(results.getInt(bcol));
								break;

							case TYPE_DOUBLE:
								value = String.valueOf(results.getDouble(numcol));
								break;

							case TYPE_INTEGER:

								// SQL does not have a BigInteger type
								// TODO - possible loss of precision if the BI
								// overflows.

								value = String
										.valueOf(results.getDouble(numcol));
								break;

							case TYPE_LENGTH:

								// May cause inability to represent very large
								// lengths
								value = String.valueOf(results.getInt(lengthcol));
								break;

							case TYPE_READONLY:

								value = String.valueOf(results.getInt(rcol));
								break;

							case TYPE_BINDING:

								value = String.valueOf(results
										.getInt(bindcol));

								break;

							case TYPE_TYPEOF:

								value = results.getString(typecol);
								isString = true;

								break;

							default:
								value = "???";

							}

							if (columns_this_xuid++ > 0) {

								insert.append(",");
								values.append(",");

							}

							insert.append(column_name);

							if (isString) {

								values.append("'");

							}

							values.append(isString ? escapeSqlString(value) : value);

							if (isString) {

								values.append("'");

							}

						}

					}

				}

			}

			if (columns_this_xuid > 0) {

				insertIntoQueryTable(m_conn, insert, values, current_xuid);

			}

		} catch (SQLException e) {

			m_logger.severe("Can't build query table: " + e);
			throw e;

		} finally {

			// Closing the statement also closes its result set.
			if (stmt != null) {

				stmt.close();

			}

		}
	}

	/**
	 * For queries that contain level 2 subexpressions, we must integrate the
	 * results of the remotely indexed (level 2) fields.
	 * 
	 * @param job
	 *            Job to report to.
	 * @param sanitizedTableName
	 *            Name of the query scratch table.
	 * @param parsed_query
	 *            The query to use.
	 * @param propertyNameMap
	 *            Map (Hashtable) from query property names to SQL column aliases.
	 * @throws QueryException
	 * @throws SQLException
	 */
	private void populateLevel2Query(IInfaJob job, String sanitizedTableName,
			ParsedQuery parsed_query,
			Hashtable<String, String> propertyNameMap) throws QueryException,
			SQLException {

		m_logger.fine("Integrating level 2 sub-expressions ");

		Properties level2Fields = parsed_query.getLevel2Fields();

		Enumeration field = level2Fields.elements();

		while (field.hasMoreElements()) {

			ParsedFactorNode l2Pfn = (ParsedFactorNode) field.nextElement();

			// Now get the xuids for the l2 fields that matched this subquery
			String[] documents = m_contentMgr.search(l2Pfn);

			// Iterate through these xuids and set the column here.
			for (int d = 0; d < documents.length; d++) {

				if (documents[d] != null) {

					StringBuffer insert = new StringBuffer("update ");

					if (USE_TEMP_TABLES) {

						insert.append("SESSION.");

					}

					insert.append(sanitizedTableName);

					insert.append(" set ");
					// This update only affects XUIDs already inserted by populateQueryTable. A
					// document the content index returns that has no row in the scratch table
					// changes nothing.
					insert.append(propertyNameMap.get(l2Pfn.toString()));
					insert.append("=");
					insert.append(1);
					insert.append(" where xuid='");
					insert.append(escapeSqlString(documents[d]));
					insert.append("'");

					CallableStatement stmt = null;

					try {

						stmt = m_conn.prepareCall(insert.toString());

						stmt.execute();

					} finally {

						if (stmt != null) {

							stmt.close();

						}

					}

				}

			}

		}

	}

	/**
	 * Creates a SQL template query based on a parsed XAMQuery expression.
	 * 
	 * @param sanitizedTableName
	 *            Name of the query scratch table.
	 * @param propertyList
	 *            List of properties related to this query request.
	 * @param existsList
	 *            Properties determined by exists.
	 * @param propertyNameMap
	 *            Map (Hashtable) from query property names to SQL column aliases.
	 * @param valueList
	 *            Output map from property names to the value types to fetch.
	 * @param sql
	 *            Output SQL select statement.
	 * @return The number of property names to search on.
	 * @throws QueryException
	 */
	private static int selectValuesForGeneralizedQuery(
			String sanitizedTableName, Properties propertyList,
			Properties existsList,
			Hashtable<String, String> propertyNameMap,
			Hashtable<String, boolean[]> valueList, StringBuffer sql)
			throws QueryException {

		final String COMMA = ",";

		sql.append("select ");
		sql.append("propname");
		sql.append(COMMA);
		sql.append("svalue");
		sql.append(COMMA);
		sql.append("numvalue");
		sql.append(COMMA);
		sql.append("bvalue");
		sql.append(COMMA);
		sql.append("binding");
		sql.append(COMMA);
		sql.append("readonly");
		sql.append(COMMA);
		sql.append("length");
		sql.append(COMMA);
		sql.append("type");
		sql.append(COMMA);
		sql.append("xuid");
		sql.append(" from ");
		sql.append("xfieldvalues");
		sql.append(" where ");

		sql.append("(");

		int propertyCount = 0;

		Enumeration props = propertyList.keys();

		while (props.hasMoreElements()) {

			// We need to know the name in the FX table
			String propertyName = (String) props.nextElement();
			TypeCode type = (TypeCode) propertyList.get(propertyName);

			if (propertyCount++ > 0) {

				sql.append(" or ");

			}

			sql.append("(");
			sql.append("propname");
			sql.append("='");

			// Here, we transform the displayed name complete with type to the
			// column alias used to retrieve these properties and populate the
			// query table.
			// Hashtable ultimately carries the "properties" referenced in the
			// Query, their type information,
			// and a reference to the column in the query table to access.
			String cleanPropName = propertyName.substring(0, propertyName
					.indexOf(type.toString()));

			// The where-list key is the property name followed by the type's text. The prefix
			// before the first occurrence of that text is the stored propname. For attribute
			// types, the name alone selects the row.
			if (!type.isAttribute()) {

				sql.append(escapeSqlString(cleanPropName));
				sql.append("' and ");

				// Now, we add the type info in a field specific manner.
				if (type.equals(TypeCode.TYPE_INTEGER) || type.equals(TypeCode.TYPE_DOUBLE)) {

					// If this is an int or a double,
					// we have to search a range
					// of possible types.

					sql.append("(");
					sql.append("type");
					sql.append("='");
					sql.append(TypeCode.TYPE_INTEGER);
					sql.append("' or ");
					sql.append("type");
					sql.append("='");
					sql.append(TypeCode.TYPE_DOUBLE);
					sql.append("')");

				} else {

					sql.append("type");
					sql.append("='");
					sql.append(type.toString());
					sql.append("'");

				}


			} else {

				// We don't have to add type information to the select because
				// the disciminator names the attribute,
				// i.e. .vnd.org.snia.etc....
				// OR TYPE_EXISTS

				sql.append(escapeSqlString(cleanPropName));
				sql.append("'");

			}

			sql.append(")");

			// now even if we have attributes + other field, we need to account
			// for them here.

			// Hashtable ultimately carries the "properties" referenced in the
			// Query, their type information,
			// and a reference to the column in the query table to access.

			boolean[] values = valueList.get(cleanPropName);

			if (values == null) {

				// The array is indexed by TypeCode ordinal and sized by TYPE_OTHER's ordinal. Only
				// types ordered before TYPE_OTHER can be flagged, and the reading loop covers
				// FIRST through LAST.
				values = new boolean[TypeCode.TYPE_OTHER.ordinal()];
				valueList.put(cleanPropName, values);

			}

			if (!values[type.ordinal()]) {

				values[type.ordinal()] = true;

			}

		}

		// Handle the TYPE_EXISTS callables
		props = existsList.keys();

		// Exists entries continue the " or " chain but are not added to the returned count. The
		// count therefore reflects only where-list properties.
		int tmpCount = propertyCount;

		while (props.hasMoreElements()) {

			String propertyName = (String) props.nextElement();

			TypeCode tc = (TypeCode) existsList.get(propertyName);

			// Only TYPE_EXISTS may appear in this list. The parser is expected to guarantee this,
			// and anything else aborts the query.
			if (!tc.equals(TypeCode.TYPE_EXISTS)) {

				throw new QueryException(
						"Parser malfunction! Exists function should not have entered "
								+ propertyName + " exits list.");

			}

			if (tmpCount++ > 0) {

				sql.append(" or ");

			}

			sql.append("(");
			sql.append("propname");
			sql.append("='");
			sql.append(escapeSqlString(propertyName));
			sql.append("')");

		}

		// The grouping in populateQueryTable depends on this ordering. It gathers consecutive rows
		// with the same xuid into one insert, so rows for one XUID must arrive together.
		sql.append(") order by ");
		sql.append("xuid");

		return propertyCount;

	}

	/**
	 * Generates a constant INSERT statement to rig the query table for a
	 * specific XUID.
	 * 
	 * @param conn
	 *            DB connection.
	 * @param sql
	 *            String representing an INSERT statement.
	 * @param values
	 *            Buffered values to append to the INSERT statement.
	 * @param xuid
	 *            XUID to query.
	 * @throws SQLException
	 */
	private static void insertIntoQueryTable(Connection conn, StringBuffer sql,
			StringBuffer values, String xuid) throws SQLException {

		// Both buffers already hold at least one column, because callers insert only when
		// columns_this_xuid is above 0. That is why the xuid column can be added with a leading
		// comma.
		sql.append(", xuid");
		sql.append(")");
		sql.append(values);
		sql.append(",'");
		sql.append(escapeSqlString(xuid));
		sql.append("')");

		CallableStatement stmt = null;

		try {

			stmt = conn.prepareCall(sql.toString());

			stmt.execute();

		} finally {

			if (stmt != null) {

				stmt.close();

			}

		}

	}

	/**
	 * Escapes single quotes so a value can be placed inside a quoted SQL
	 * string literal.
	 * 
	 * @param value
	 *            The raw value, may be null.
	 * @return The escaped value, or null if the value was null.
	 */
	private static String escapeSqlString(String value) {

		// Doubling single quotes is the SQL way to embed a quote inside a quoted literal. A null
		// result appended to a StringBuffer becomes the text null.
		return value == null ? null : value.replace("'", "''");

	}

	/**
	 * Renders a table name as a delimited SQL identifier, using the same
	 * upper case form the database gives to undelimited identifiers.
	 * 
	 * @param name
	 *            The table name.
	 * @return The delimited identifier.
	 */
	private static String quoteTableName(String name) {

		// The name is quoted so characters left after the ':' replacement cannot end the
		// identifier. Embedded double quotes are doubled. Upper-casing with a fixed locale keeps
		// the result independent of the default locale, for example for the letter i.
		return "\"" + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"")
				+ "\"";

	}

	/**
	 * Translate the MIME type to a Metadata type for reuse here in
	 * the SQL data builder.
	 * 
	 * @param mime
	 *            String representing a MIME type.
	 * @return A TypeCode representing Metadata FieldValue data types.
	 */
	TypeCode mapFromMIME(String mime) {

		if (mime.equals("application/vnd.snia.xam.boolean")) {

			return TypeCode.TYPE_BOOLEAN;

		} else if (mime.equals("application/vnd.snia.xam.string")) {

			return TypeCode.TYPE_STRING;

		} else if (mime.equals("application/vnd.snia.xam.datetime")) {

			return TypeCode.TYPE_DATETIME;

		} else if (mime.equals("application/vnd.snia.xam.int")) {

			return TypeCode.TYPE_INTEGER;

		} else if (mime.equals("application/vnd.snia.xam.double")) {

			return TypeCode.TYPE_DOUBLE;

		} else if (mime.equals("application/vnd.snia.xam.xuid")) {

			return TypeCode.TYPE_XUID;

		}

		// Any MIME type not listed here maps to TYPE_OTHER.
		return TypeCode.TYPE_OTHER;

	}

	/**
	 * Creates a scratch table for use in queries.
	 * 
	 * @param table_name
	 *            Base name of the table to create.
	 * @param query
	 *            Parse tree to model.
	 * @return An updated property list.
	 * @throws SQLException
	 * @throws QueryException
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<String, String> createQueryTable(String table_name,
			ParsedQuery query) throws SQLException, QueryException {

		Properties props = query.getWherePropertyList();

		Properties existProps = query.getExistsPropertyList();

		Properties level2Fields = query.getLevel2Fields();

		Enumeration propertyList = props.keys();

		Hashtable<String, String> propertyAliases = new Hashtable<String, String>();

		StringBuffer sql = null;

		if (USE_TEMP_TABLES) {

			sql = new StringBuffer("declare global temporary table ");

		}

		// If no entries are listed it will mean all XUIDs
		if (props.size() == 0) {

			// An empty where list selects every XUID by fetching the xset's own XUID property.
			props.put(".xset.xuid",
					TypeCode.TYPE_XUID);

		}

		try {

			propertyList = props.keys();

			String propertyName = null;
			String propertyAlias = null;
			String encodedPropertyName = null;
			int x = 0;

			sql.append(table_name);
			sql.append("(");

			while (propertyList.hasMoreElements()) {

				propertyName = (String) propertyList.nextElement();

				TypeCode tc = (TypeCode) props.get(propertyName);

				String columnName = null;
				propertyAlias = propertyAliases.get(propertyName);

				if (propertyAlias == null) {

					// One counter x numbers the columns across the where, exists and level-2
					// loops, so aliases p0, p1, ... are unique per table. The same counter decides
					// whether a comma is needed.
					propertyAlias = "p" + x;
					propertyAliases.put(propertyName, propertyAlias);

				}

				columnName = propertyAlias;

				// Create a column reference
				if (x++ > 0) {

					sql.append(",");

				}

				sql.append(columnName);

				String sqlType = mapLiteralTypeToSqlType(tc);

				sql.append(" ");
				sql.append(sqlType);

			}

			// Because we have to search the entire XUID set, including 'exists'
			// fields, we need to add extra columns to the temp table that we
			// create
			// to cover these situations.

			propertyList = existProps.keys();

			while (propertyList.hasMoreElements()) {

				propertyName = (String) propertyList.nextElement();

				encodedPropertyName = propertyName + TypeCode.TYPE_EXISTS;

				propertyAlias = propertyAliases.get(encodedPropertyName);

				if (propertyAlias == null) {

					propertyAlias = "p" + x;
					propertyAliases.put(encodedPropertyName, propertyAlias);

				}

				if (x++ > 0) {

					sql.append(",");

				}

				sql.append(propertyAlias);
				// Exists columns default to 0, so an XUID with no row for the property fails the
				// generated "=1" test. populateQueryTable sets the column to 1 when a row for the
				// property is read.
				sql.append(" smallint default 0");

			}

			// Handle Level 2 Subexpressions

			if (query.getLevel() == 2) {

				Enumeration l2 = level2Fields.keys();

				while (l2.hasMoreElements()) {

					String expressionKey = (String) l2.nextElement();

					ParsedFactorNode pfn = (ParsedFactorNode) level2Fields
							.get(expressionKey);

					pfn.getExpression().getType();
					
					// Handled differently here.
					String encodedFieldName = expressionKey;

					String fieldAlias = propertyAliases.get(encodedFieldName);

					if (fieldAlias == null) {

						fieldAlias = "p" + x;
						propertyAliases.put(encodedFieldName, fieldAlias);

					}

					if (x++ > 0) {

						sql.append(",");

					}

					sql.append(fieldAlias);
					// Level-2 columns start at 0, and populateLevel2Query sets them to 1 per
					// matching XUID. The map key is the level2Fields key, which must equal the
					// node's toString() used there and in generateXamSQLFactor.
					sql.append(" smallint default 0");

				}

			}

			// Every scratch row carries its xuid. insertIntoQueryTable always fills this last
			// column.
			sql.append(",xuid varchar(200)");
			sql.append(")");

			// Keep rows across commits for repeated querying.
			if (USE_TEMP_TABLES) {

				// The temporary rows survive commits, so later statements in the same session
				// still see them.
				sql.append(" on commit preserve rows not logged");

			}

			m_logger.fine("Building temporary table: " + sql);

			CallableStatement stmt = m_conn.prepareCall(sql.toString());

			// Build the query table.
			try {

				stmt.execute();

			} finally {

				stmt.close();

			}

		} catch (SQLException e) {

			m_logger.severe("Can not create query table: " + sql.toString());

			throw e;

		}

		// Now we need to associate the older property encoding represented by
		// Hashtables with the new table/column mapping that will represent data
		// for the query.
		return propertyAliases;

	}

	/**
	 * 
	 * @param literalType
	 *            Metadata type to use.
	 * @return The SQL type to use for a table alias.
	 * @throws QueryException
	 */
	private static String mapLiteralTypeToSqlType(TypeCode literalType)
			throws QueryException {

		switch (literalType) {

		case TYPE_STRING:
			return "varchar(600)";
		case TYPE_XUID:
			return "varchar(600)";
		case TYPE_DATETIME:
			return "varchar(600)";
		case TYPE_BOOLEAN:
			return "smallint";
		case TYPE_DOUBLE:
			return "double";
		case TYPE_CONTAINS:
			return "smallint";
		case TYPE_BEFORE:
			return "smallint";
		case TYPE_AFTER:
			return "smallint";
		case TYPE_WITHIN:
			return "smallint";
		case TYPE_INTEGER:
			return "bigint";
		case TYPE_LENGTH:
			return "bigint";
		case TYPE_READONLY:
			return "smallint";
		case TYPE_BINDING:
			return "smallint";
		case TYPE_TYPEOF:
			return "varchar(600)";
		// TYPE_EXISTS and TYPE_OTHER are not mapped here, so such a type in the where list aborts
		// table creation.
		default:
			throw new QueryException(
					"Unknown type, can not generate query table: "
							+ literalType);

		}

	}

}
