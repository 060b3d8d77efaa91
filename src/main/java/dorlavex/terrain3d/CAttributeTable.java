package dorlavex.terrain3d;

/**
 * Attribute table of a city mesh node. The node keeps the table's binary (AttributeTableBinary)
 * as read; nothing reads it as a table yet.
 */
class CAttributeTable
{
}
