package z9.platform.aliro

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.db.DbFacade
import z9.drivers.access.AccessTransaction
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivExclusion
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolderPrivBinding
import z9.om.dev.AliroReaderGroupConfig
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.types.ControlledArea
import z9.om.dev.types.ControlledAreaConfig
import z9.om.dev.types.Door
import z9.om.dev.types.DoorConfig

private val logger: Logger = LogManager.getLogger("z9.platform.aliro.Domain2AliroCredWalk")

/**
 * Cred.getPrivBindings + per-priv classification + per-DoorAccessPrivElement
 * aliroIdentifier resolution.
 */
object Domain2AliroCredWalk {

    // Splits the cred's priv bindings into rule material keyed by aliroIdentifier. Targets that
    // cannot be resolved are listed in skipped instead of failing. A binding that resolves
    // to nothing adds no key, so an empty map means no usable grants.
    @JvmStatic
    fun partition(cred: Cred): AliroPartitionedPrivs {
        val result = mutableMapOf<String, MutableList<AliroRuleMaterial>>()
        val skipped = mutableListOf<SkippedPrivElement>()

        // The unchecked cast assumes DbFacade returns only PrivBinding instances; any other
        // element fails with a ClassCastException when the loop reads it.
        val bindings: Set<PrivBinding> = DbFacade.getPrivBindings(cred) as Set<PrivBinding>

        // Compute the set of priv UNIDs that this cred is excluded from. Exclusions that
        // target a Dev directly (devAsDoorAccessPriv) are not supported and are ignored.
        val excludedPrivUnids = mutableSetOf<Int>()
        val exclusions: Set<PrivExclusion> = DbFacade.getPrivExclusions(cred) as Set<PrivExclusion>
        for (ex in exclusions) {
            if (ex.devAsDoorAccessPriv != null) {
                logger.warn("Domain2AliroCredWalk: PrivExclusion with DevAsDoorAccessPriv not supported in v1 Aliro; ignoring")
                continue
            }
            // Exclusions without a priv or without a unid add nothing, so they exclude nothing.
            ex.priv?.unid?.let { excludedPrivUnids.add(it) }
        }

        for (pb in bindings) {
            // Computed before the branch so that direct-Dev bindings and priv bindings get the
            // same admin flag. Null administrator counts as not admin.
            val isGrantedAdmin = effectiveDoorAccessModifiers(pb).administrator == true

            // Branch 1: the binding targets a Dev directly (Door / ControlledArea);
            // read the Dev's aliroReaderGroupConfig directly.
            val directDev = pb.devAsDoorAccessPriv
            if (directDev != null) {
                val aliroIdentifier = resolveAliroIdentifierForDev(directDev, pb.unid, skipped)
                if (aliroIdentifier != null) {
                    // A restriction whose sched is null is treated as no restriction at all, not
                    // as a restriction that never matches.
                    val sched = pb.schedRestriction?.takeIf { it.sched != null }
                    result.getOrPut(aliroIdentifier) { mutableListOf() }
                        .add(AliroRuleMaterial(administrator = isGrantedAdmin, schedRestriction = sched))
                }
                // Direct-Dev bindings are never checked against excludedPrivUnids, because that
                // set holds only priv UNIDs.
                continue
            }

            // Branch 2: standard PrivBinding → Priv → DoorAccessPriv → elements.
            val boundPriv = pb.priv ?: continue
            // Non-door privs are dropped silently and are not recorded in skipped.
            if (boundPriv.privType != PrivType.DOOR) continue

            val doorPriv = ObjectModel.proxySafeCast(boundPriv, DoorAccessPriv::class.java)
            // A priv with a null unid never matches here, so it is never excluded.
            if (excludedPrivUnids.contains(doorPriv.unid)) {
                logger.info("Domain2AliroCredWalk: priv ${doorPriv.unid} excluded for cred ${cred.unid}; dropping")
                continue
            }

            val elements: List<DoorAccessPrivElement> = DbFacade.getSortedElements(doorPriv) as List<DoorAccessPrivElement>
            for (el in elements) {
                val aliroIdentifier = resolveAliroIdentifier(el, skipped) ?: continue
                // The element's own schedule takes precedence and the binding's schedule is only a
                // fallback. For example, element sched A with binding sched B gives A; with no
                // element sched the result is B.
                val timeSpec = (el.schedRestriction?.takeIf { it.sched != null })
                    ?: (pb.schedRestriction?.takeIf { it.sched != null })
                val mat = AliroRuleMaterial(administrator = isGrantedAdmin, schedRestriction = timeSpec)
                // Several elements or bindings that resolve to the same identifier each add their
                // own entry, so one reader group can hold several rule materials.
                result.getOrPut(aliroIdentifier) { mutableListOf() }.add(mat)
            }
        }

        // The maps and lists are copied so callers cannot mutate the builders.
        return AliroPartitionedPrivs(
            byAliroIdentifier = result.mapValues { it.value.toList() },
            skipped = skipped.toList(),
        )
    }

    /**
     * Holder-level modifiers (cred or cred holder), overlaid with the door priv's
     * modifiers and then the binding's own modifiers. A binding whose cred or cred
     * holder is missing yields plain default modifiers.
     */
    private fun effectiveDoorAccessModifiers(pb: PrivBinding): DoorAccessModifiers {
        // Because the priv and binding modifiers are applied onto base in place, base must be a
        // value built by this call. The !! throws if AccessTransaction returns null for an
        // existing cred or holder.
        val base: DoorAccessModifiers = when (pb) {
            is CredPrivBinding -> {
                val boundCred = pb.cred ?: return DoorAccessModifiers()
                AccessTransaction.getDoorAccessModifiers(boundCred)!!
            }
            is CredHolderPrivBinding -> {
                val holder = pb.credHolder ?: return DoorAccessModifiers()
                AccessTransaction.getDoorAccessModifiers(holder)!!
            }
            else -> DoorAccessModifiers()
        }
        // Order matters: the priv's modifiers are applied first and the binding's last, so binding
        // values sit on top of priv values.
        pb.priv?.takeIf { it.privType == PrivType.DOOR }
            ?.let { ObjectModel.proxySafeCast(it, DoorAccessPriv::class.java) }
            ?.doorAccessModifiers?.let { base.apply(it) }
        pb.doorAccessModifiers?.let { base.apply(it) }
        return base
    }

    /**
     * Like resolveAliroIdentifier but reads off the Dev in a DevAsDoorAccessPriv binding.
     * Only Door / ControlledArea qualify for v1 Aliro.
     */
    private fun resolveAliroIdentifierForDev(
        dev: Dev,
        bindingUnid: Int?,
        skipped: MutableList<SkippedPrivElement>,
    ): String? {
        // Null-config, unprovisioned and blank-identifier cases each record a distinct reason
        // against the binding unid, so the skip list shows which link is missing.
        return when (dev.devType) {
            DevType.DOOR -> {
                val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                val cfg: DoorConfig? = door.getDoorConfig()
                if (cfg == null) {
                    skipped += SkippedPrivElement(bindingUnid, "Door (devAsDoorAccessPriv) has no DoorConfig")
                    return null
                }
                val rg: AliroReaderGroupConfig? = cfg.aliroReaderGroupConfig
                if (rg == null) {
                    skipped += SkippedPrivElement(bindingUnid, "DoorConfig.aliroReaderGroupConfig (devAsDoorAccessPriv) not provisioned")
                    return null
                }
                val ai = rg.aliroIdentifier
                // An empty identifier is rejected as well as a null one, because it could not act
                // as a usable map key.
                if (ai.isNullOrEmpty()) {
                    skipped += SkippedPrivElement(bindingUnid, "DoorConfig.aliroReaderGroupConfig.aliroIdentifier (devAsDoorAccessPriv) is blank")
                    return null
                }
                ai
            }
            DevType.CONTROLLED_AREA -> {
                val ca = ObjectModel.proxySafeCast(dev, ControlledArea::class.java)
                val cfg: ControlledAreaConfig? = ca.getControlledAreaConfig()
                if (cfg == null) {
                    skipped += SkippedPrivElement(bindingUnid, "ControlledArea (devAsDoorAccessPriv) has no ControlledAreaConfig")
                    return null
                }
                val rg: AliroReaderGroupConfig? = cfg.aliroReaderGroupConfig
                if (rg == null) {
                    skipped += SkippedPrivElement(bindingUnid, "ControlledAreaConfig.aliroReaderGroupConfig (devAsDoorAccessPriv) not provisioned")
                    return null
                }
                val ai = rg.aliroIdentifier
                if (ai.isNullOrEmpty()) {
                    skipped += SkippedPrivElement(bindingUnid, "ControlledAreaConfig.aliroReaderGroupConfig.aliroIdentifier (devAsDoorAccessPriv) is blank")
                    return null
                }
                ai
            }
            else -> {
                skipped += SkippedPrivElement(bindingUnid, "devAsDoorAccessPriv target ${dev.javaClass.simpleName} not supported in v1 Aliro partition")
                null
            }
        }
    }

    /**
     * Returns the aliroIdentifier for the element's target, or null with a SkippedPrivElement
     * recorded. Walks Door / ControlledArea targets to AliroReaderGroupConfig.
     */
    private fun resolveAliroIdentifier(
        el: DoorAccessPrivElement,
        skipped: MutableList<SkippedPrivElement>,
    ): String? {
        val door: Door? = el.door
        val area: ControlledArea? = el.controlledArea
        // Door is checked before ControlledArea. If an element has both, only the door is used and
        // the area is ignored without being recorded.
        when {
            door != null -> {
                val cfg: DoorConfig? = door.getDoorConfig()
                if (cfg == null) {
                    skipped += SkippedPrivElement(el.unid, "Door has no DoorConfig")
                    return null
                }
                val rg: AliroReaderGroupConfig? = cfg.aliroReaderGroupConfig
                if (rg == null) {
                    skipped += SkippedPrivElement(el.unid, "DoorConfig.aliroReaderGroupConfig not provisioned")
                    return null
                }
                val ai = rg.aliroIdentifier
                if (ai.isNullOrEmpty()) {
                    skipped += SkippedPrivElement(el.unid, "DoorConfig.aliroReaderGroupConfig.aliroIdentifier is blank")
                    return null
                }
                return ai
            }
            area != null -> {
                val cfg: ControlledAreaConfig? = area.getControlledAreaConfig()
                if (cfg == null) {
                    skipped += SkippedPrivElement(el.unid, "ControlledArea has no ControlledAreaConfig")
                    return null
                }
                val rg: AliroReaderGroupConfig? = cfg.aliroReaderGroupConfig
                if (rg == null) {
                    skipped += SkippedPrivElement(el.unid, "ControlledAreaConfig.aliroReaderGroupConfig not provisioned")
                    return null
                }
                val ai = rg.aliroIdentifier
                if (ai.isNullOrEmpty()) {
                    skipped += SkippedPrivElement(el.unid, "ControlledAreaConfig.aliroReaderGroupConfig.aliroIdentifier is blank")
                    return null
                }
                return ai
            }
            el.devGroup != null -> {
                skipped += SkippedPrivElement(el.unid, "DevGroup target not supported in v1 Aliro partition")
                return null
            }
            el.elevatorFloor != null -> {
                skipped += SkippedPrivElement(el.unid, "ElevatorFloor target not supported in v1 Aliro partition")
                return null
            }
            else -> {
                // Reached when no target field is set, so every unresolved element leaves a skip
                // entry.
                skipped += SkippedPrivElement(el.unid, "DoorAccessPrivElement has no recognized target (Door / ControlledArea)")
                return null
            }
        }
    }
}
