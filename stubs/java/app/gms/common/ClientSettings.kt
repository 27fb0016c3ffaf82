// Stands in for Play services common.internal.ClientSettings (renamed app.gms.common.ClientSettings).
package app.gms.common

class ClientSettings
