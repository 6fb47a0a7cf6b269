package com.evrovio.ninjatest.utils;

import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Subclasses register parameters in initParameters. The constructor then parses args and sets
 * argsReady, printing help when anything is missing or wrong.
 */
public abstract class CommandLineArguments
{

  Map<String, Parameter> commandLineArgument2parameterMap = new TreeMap<String, Parameter>();
  Map<String, String[]> parameter2commandLineArgumentsMap = new TreeMap<String, String[]>();

  Map<String, String> allParameterValues = new TreeMap<String, String>();
  Map<String, Parameter> allParameters = new TreeMap<String, Parameter>();
  boolean argsReady = true;

  PrintStream out = null;

  protected abstract void initParameters();

  public CommandLineArguments(String[] args)
  {
    this(args, System.out);
  }

  public CommandLineArguments(String[] args, PrintStream helpPrintStream)
  {
    out = helpPrintStream;
    // Registration must come before parsing, since flags are looked up in the maps it fills.
    initParameters();
    if (args != null && args.length != 0) {
      setArguments(args);
      checkMandatoryOkay();
      if (argsReady == false)
        help();
    } else {
      // With no arguments nothing is parsed, so getValue returns null for every name.
      argsReady = false;
      help();
    }
  }

  public void help()
  {
    if (out != null) {
      for (Map.Entry<String, String[]> entry : parameter2commandLineArgumentsMap.entrySet()) {
        String[] optionFlagArray = parameter2commandLineArgumentsMap.get(entry.getKey());
        String optionFlagList = "";
        for (String option : optionFlagArray) {
          optionFlagList += option + " ";
        }
        // All of a parameter's flags lead to the same Parameter, so the first one is enough.
        Parameter param = commandLineArgument2parameterMap.get(entry.getValue()[0]);
        out.println(optionFlagList + ": " + param.getDescription() + " "
            + (param.isMandatory() ? " (mandatory)" : "") + (param.getDefaultValue() != null?
                " (default: " + param.getDefaultValue() + ")" : ""));
      }
    }
  }

  /**
   * Parsing keeps going after an error so every bad flag is reported. A flag given twice keeps its
   * last value, and a flag that takes no value gets "true".
   */
  protected void setArguments(String[] args)
  {
    for (int i = 0; i < args.length; i++) {
      if (commandLineArgument2parameterMap.containsKey(args[i])) {
        Parameter arg = commandLineArgument2parameterMap.get(args[i]);
        if (arg.isBinary()) {
          if (i + 1 == args.length) {
            System.out.println("Error: " + args[i] + " is a binary operand argument flag, "
                + "must be followed by a value");
            argsReady = false;
          } else if (commandLineArgument2parameterMap.containsKey(args[i + 1])) {
            System.out
                .println("Error: "
                    + args[i]
                    + " is a binary operand argument flag, "
                    + "must be followed by a literal value, not by another flag ["
                    + args[i + 1] + "]");
            argsReady = false;
          } else {
            i++;
            arg.setValue(args[i]);
          }
        } else {
          arg.setValue("true");
        }
      } else {
        System.out.println("Error: Parameter not recognized: " + args[i]);
        argsReady = false;
      }
    }
    // Values are captured after parsing, so unset parameters get their defaults here.
    for (Parameter arg : getAllParameters()) {
      allParameterValues.put(arg.getName(), arg.getValue());
    }
  }

  private void checkMandatoryOkay()
  {
    for (Parameter param : getAllParameters()) {
      // isSet needs a non-empty value, so a mandatory parameter given as "" counts as missing,
      // while one with a default passes.
      if (param.isMandatory() && !param.isSet()) {
        argsReady = false;
        break;
      }
    }
  }

  public Set<Parameter> getAllParameters()
  {
    // Several flags map to the same Parameter; the TreeSet, ordered by name, keeps one of each.
    Set<Parameter> parameters = new TreeSet<Parameter>();
    parameters.addAll(commandLineArgument2parameterMap.values());
    return parameters;
  }

  /**
   * allParameters is filled as parameters are registered, so isSet and isDefined work even when no
   * arguments were parsed.
   */
  private Parameter getParameter(String name)
  {
    return allParameters.get(name);
  }

  /**
   * Initialize a Parameter object without a description string
   * @param paramName Name of parameter
   * @param mandatory true/false
   * @param defaultValue default value if set at all
   * @param binaryOp false for a flag
   * @param mappedCommandLineArgs command-line arguments (switches, options and their value)
   */
  protected void init(String paramName, boolean mandatory, String defaultValue,
      boolean binaryOp, final String ... mappedCommandLineArgs)
  {
    init(paramName, null, mandatory, defaultValue, binaryOp, mappedCommandLineArgs);
  }

  /**
   * Initialize a Parameter object with a description string
   * @param paramName Name of parameter
   * @param description description shown in the help output
   * @param mandatory true/false
   * @param defaultValue default value if set at all
   * @param binaryOp false for a flag
   * @param mappedCommandLineArgs command-line arguments (switches, options and their value)
   */
  protected void init(String paramName, String description, boolean mandatory,
      String defaultValue, boolean binaryOp, final String ... mappedCommandLineArgs)
  {
    Parameter parameter = new Parameter(paramName, mandatory, defaultValue, binaryOp, description);
    allParameters.put(paramName, parameter);
    parameter2commandLineArgumentsMap.put(paramName, mappedCommandLineArgs);
    for (String key : mappedCommandLineArgs) {
      commandLineArgument2parameterMap.put(key, parameter);
    }
  }

  public String getValue(String param)
  {
    return allParameterValues.get(param);
  }

  public boolean isSet(String name)
  {
    return getParameter(name).isSet();
  }

  public boolean isDefined(String name)
  {
    return getParameter(name).isDefined();
  }

  public boolean argumentsAreReady()
  {
    return argsReady;
  }
}
