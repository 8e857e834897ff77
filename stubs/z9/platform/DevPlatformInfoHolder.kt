// Stand-in for the host platform's interface of the same name: the host loads its implementations by reflection.
package z9.platform

interface DevPlatformInfoHolder {
    val instance: DevPlatformInfo
}
