// Stands in for Play services common.api.internal connection listener types (renamed app.gms.api.internal.ConnectionListener).
package app.gms.api.internal

interface ConnectionListener
