// Stands in for Play services base API types (renamed app.gms.api.*): Api.Client, GoogleApiClient.ConnectionCallbacks/OnConnectionFailedListener.
package app.gms.api

interface ApiClient
interface ConnectionCallbacks
interface ConnectionFailedListener
