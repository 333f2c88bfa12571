package kd.fi.ar.mservice.settle;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import kd.fi.ar.mservice.unittest.scene.settle.AR014_001_ArPayManualSettleSameUnitTest;

/** Runs the project's own scene test of manual AR-payment settlement (main code) under surefire. */
@RunWith(Suite.class)
@Suite.SuiteClasses(AR014_001_ArPayManualSettleSameUnitTest.class)
public class ArPayManualSettleSceneTest {
}
