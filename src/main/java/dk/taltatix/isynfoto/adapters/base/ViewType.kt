/*
 * Pairs a row's view-type code with a type name and an index into the backing data.
 */
package dk.taltatix.isynfoto.adapters.base

class ViewType(val dataIndex: Int, val typeName: String, val type: Int)
