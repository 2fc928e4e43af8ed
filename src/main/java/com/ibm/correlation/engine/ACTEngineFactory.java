package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;

import java.util.HashMap;
import java.util.Properties;

/**
 * ACTEngineFactory is used to instantiate engine instances.
 * <p>
 * To create an engine, invoke one of the static createEngine() methods.
 *
 * @see #createEngine(ACTContext, Properties)
 * @see IEngine
 */
public class ACTEngineFactory
{
  private static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n(C)Copyright Example Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

/**
 * The ACTEngineFactory method is used to instantiate an engine.
 *
 * @see IEngine
 * @param context
 *            The ACTContext passed on creation of the engine.
 * @param properties
 *            The properties to be used to create the engine.
 * @return An engine
 * @throws EngineException The engine could not be created.
 */
    public static
    IEngine createEngine(ACTContext context, Properties properties)
                                                    throws EngineException
    {
        // The provider map is passed as null, so this engine gets no provider properties.
        return( new Engine(context, properties, null) );
    }

/**
 * Creates an engine per the given properties and the given map,
 * which is handed to the engine unchanged.
 *
 * @param context
 *            The ACTContext passed on creation of the engine.
 * @param properties
 *            The properties to be used to create the engine.
 * @param providerProperties
 *            The map passed on to the engine.
 * @return An engine
 * @throws EngineException The engine could not be created.
 */
    public static
    IEngine createEngine(ACTContext context, Properties properties, HashMap providerProperties)
                                                    throws EngineException
    {
        // The map is handed to the engine as given. It is not copied here, and a null map gives
        // the same call as the two-argument form.
        return( new Engine(context, properties, providerProperties) );
    }
}
