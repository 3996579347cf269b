/*
 * Empty interface for IapEvent data access; it declares no methods of its own.
 */
package app.stats.storage;

public interface IapEventDao {
}
